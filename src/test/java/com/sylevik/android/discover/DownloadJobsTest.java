/*
 * Robolectric tests that open the activity's discover page and drive the store web views'
 * callbacks by hand, then check that downloads reach the library list and the app's files
 * directory. setUp resets the singletons, starts a local HTTP server on a free port, grants
 * storage, builds the activity and clicks discover. Each test looks up its fragment's web view
 * through page and webView, feeds it page events, and starts downloads through startDownload.
 * startDownload hands the page HTML to the JavaScript interface before firing the download
 * listener. The latches mFail and mRelease are shared with the server threads, which block on them
 * until the test or tearDown counts them down.
 */
package com.sylevik.android.discover;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylevik.android.R;
import com.sylevik.android.TestUtil;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.discover.jscript.JScriptInterface;
import com.sylevik.android.discover.webviewfragments.DiscoverBooksFragment;
import com.sylevik.android.discover.webviewfragments.DiscoverCoursesFragment;
import com.sylevik.android.library.NewLibraryActivity;
import com.sylevik.android.library.recycler.LibraryListRVA;
import com.sylevik.android.models.LibraryItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book and course stores and their downloads: the store web views cannot load pages here,
 * so each test drives the fragment's WebViewClient, JavaScript interface and DownloadListener as
 * the WebView would, with files served by a local HTTP server: /book answers the file, /missing
 * answers 404, /slow sends the first bytes and holds the rest until the test releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private static final String STORE = "https://www.storefront.example/";
    /**
     * 65,536 bytes of 'x'. The server sends the first 1,024 bytes and then the remaining 64,512,
     * and downloadAndCheck compares the saved file against the whole array byte for byte.
     */
    private static final byte[] FILE = new byte[64 * 1024];

    static {
        Arrays.fill(FILE, (byte) 'x');
    }

    /**
     * The /missing handler waits on this before it answers 404. The failing row can therefore be
     * seen before the failure removes it, and one countDown releases every request that is
     * waiting.
     */
    private final CountDownLatch mFail = new CountDownLatch(1);
    /**
     * /slow holds back everything after its first 1,024 bytes until this opens, which keeps its
     * download in progress long enough for the test to find and press the notification's cancel
     * action.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private NewLibraryActivity mActivity;

    @Before
    public void setUp() throws IOException {
        // Runs before the activity is built, so the activity and its fragments create fresh
        // singletons for this test's application.
        TestUtil.resetSingletons();
        // Port 0 lets the system pick a free port. Tests read it back with
        // mServer.getAddress().getPort() when they build download URLs.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, handlers run one at a time on the server's own thread, so a handler
        // blocked on a latch would hold up every other request. The pool gives each request its
        // own thread.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/missing")) {
                    await(mFail);
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // The full 65,536-byte length is declared before any bytes go out, so the
                    // client knows the size while /slow is still holding the rest.
                    exchange.sendResponseHeaders(200, FILE.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(FILE, 0, 1024);
                    // Flushing pushes the first 1,024 bytes to the client now rather than when the
                    // buffer fills. A /slow download therefore has bytes on disk, and a progress
                    // notification, while the handler waits.
                    out.flush();
                    if (path.equals("/slow")) {
                        await(mRelease);
                    }
                    out.write(FILE, 1024, FILE.length - 1024);
                }
                exchange.close();
            }
        });
        mServer.start();
        // As the user grants it when the app first asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity = Robolectric.buildActivity(NewLibraryActivity.class).setup().get();
        mActivity.findViewById(R.id.button_discover_new).performClick();
        TestUtil.settle(300);
    }

    /**
     * Waits at most 20 seconds, the same cap as TestUtil.waitFor. The result of await is not
     * checked, so after a timeout the handler carries on as if released. The interrupt is rethrown
     * as IOException because that is the only checked exception handle may throw.
     */
    private static void await(CountDownLatch latch) throws IOException {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @After
    public void tearDown() {
        // Both latches are opened before stopping, so handlers still blocked on them return
        // instead of waiting out their 20 seconds; stop(0) does not wait for them.
        mFail.countDown();
        mRelease.countDown();
        mServer.stop(0);
    }

    @Test
    public void booksTabFollowsLoginAndDownloadsIntoTheLibrary() throws IOException {
        WebView web = webView(DiscoverBooksFragment.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View tabs = mActivity.findViewById(R.id.included_nav_tabs);
        // The nav tabs' height when they are shown: 56 dp in pixels for this display, e.g. 56 at
        // density 1.0 or 112 at density 2.0.
        int shown = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                mActivity.getResources().getDisplayMetrics());

        // Traces the tab bar through login: the login page collapses it to height 0, the store's
        // home page restores the full height, following the logout link collapses it again, and
        // finishing user/login sends the web view back to app_login.
        client.onPageFinished(web, STORE + "app_login");
        assertEquals(0, tabs.getLayoutParams().height);
        client.onPageFinished(web, STORE + "unlimited-audiobooks-and-ebooks");
        assertEquals(shown, tabs.getLayoutParams().height);
        client.shouldOverrideUrlLoading(web, STORE + "logout");
        assertEquals(0, tabs.getLayoutParams().height);
        client.onPageFinished(web, STORE + "user/login");
        assertEquals(STORE + "app_login", shadowOf(web).getLastLoadedUrl());

        downloadAndCheck(web, "Book One", "book-one.epub");
    }

    @Test
    public void coursesTabGatesItsButtonsOnLoginAndDownloadsIntoTheLibrary() throws IOException {
        WebView books = webView(DiscoverBooksFragment.class);
        // Finishing the books store's home page shows the tabs, as in the books test, before the
        // courses button is clicked.
        shadowOf(books).getWebViewClient().onPageFinished(books, STORE + "unlimited-audiobooks-and-ebooks");
        mActivity.findViewById(R.id.btn_courses).performClick();
        TestUtil.settle(300);
        WebView web = webView(DiscoverCoursesFragment.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View back = page(DiscoverCoursesFragment.class).findViewById(R.id.btn_webview_back);
        // History holds a catalog page and then the login page, so the web view can go back.
        // Whether back acts depends on the last finished page, not on the history.
        shadowOf(web).pushEntryToHistory("https://www.library-app.example/catalog/learn-language");
        shadowOf(web).pushEntryToHistory("https://www.library-app.example/app_login");

        // On the login page the back button does not call goBack (count stays 0). Once a catalog
        // page has finished, one click calls it once.
        client.onPageFinished(web, "https://www.library-app.example/app_login");
        back.performClick();
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        client.onPageFinished(web, "https://www.library-app.example/catalog/learn-language");
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        downloadAndCheck(web, "Course One", "course-one.epub");
    }

    @Test
    public void retryOnTheErrorPageReloadsBothStores() {
        retry(DiscoverBooksFragment.class);
        WebView books = webView(DiscoverBooksFragment.class);
        shadowOf(books).getWebViewClient().onPageFinished(books, STORE + "unlimited-audiobooks-and-ebooks");
        mActivity.findViewById(R.id.btn_courses).performClick();
        TestUtil.settle(300);
        retry(DiscoverCoursesFragment.class);
    }

    /**
     * An image of a page fails to load: the page stays. The page itself fails: the error page
     * shows; Retry hides it and reloads the web view.
     */
    private void retry(Class<?> type) {
        // The error layout belongs to the fragment's view, so each store type has its own error
        // page and retry button.
        WebView web = webView(type);
        View error = page(type).findViewById(R.id.error_page_included);
        // An error on a sub-resource, with no error details, must leave the error page hidden.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        assertNotEquals(View.VISIBLE, error.getVisibility());
        // A main-frame host-lookup error is what brings the error page up.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "host not found";
            }
        });
        assertEquals(View.VISIBLE, error.getVisibility());
        page(type).findViewById(R.id.btn_retry_page).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // The Retry click hides the error page and calls reload on the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /** A request for the page itself (main frame) or for one of its parts. */
    private WebResourceRequest request(final boolean mainFrame) {
        // WebResourceRequest is an interface, so a dynamic proxy stands in for it. getUrl answers
        // the store's address, isForMainFrame answers mainFrame, and any other method answers
        // Boolean false.
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getUrl")) {
                            return Uri.parse(STORE);
                        }
                        return method.getName().equals("isForMainFrame") && mainFrame;
                    }
                });
    }

    /**
     * A course page's cover given by a relative path becomes the row's art; a link without a
     * whole cover id gives no art, and neither stops the download.
     */
    @Test
    public void courseCoversComeFromThePageOrTheLinksId() {
        WebView books = webView(DiscoverBooksFragment.class);
        shadowOf(books).getWebViewClient().onPageFinished(books, STORE + "unlimited-audiobooks-and-ebooks");
        mActivity.findViewById(R.id.btn_courses).performClick();
        TestUtil.settle(300);
        WebView web = webView(DiscoverCoursesFragment.class);
        // Base URL of the local server; the port is the one the system picked in setUp.
        String server = "http://127.0.0.1:" + mServer.getAddress().getPort();
        ((JScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).processHTML(
                "<html><h1>Course Two</h1><h2>An Author</h2><img src=\"/covers/c2.jpg\"></html>",
                "https://www.library-app.example/catalog/c2");
        shadowOf(web).getDownloadListener().onDownloadStart(server + "/book?a=12", "agent", "attachment",
                "audio/mpeg", FILE.length);
        ((JScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).processHTML(
                "<html><h1>Course Three</h1><h2>An Author</h2></html>", "https://www.library-app.example/catalog/c3");
        // Course Three's page has no img and its link has no query, so its row gets no art. It
        // still gets a row, which the assertion below shows.
        shadowOf(web).getDownloadListener().onDownloadStart(server + "/book", "agent",
                "attachment; filename=\"three.epub\"", "application/epub+zip", FILE.length);

        ArrayList<String> art = new ArrayList<>();
        // Reads the entries straight from the datasource rather than from the list, so the check
        // does not depend on the list having reloaded.
        for (LibraryItem item : DatasourceSingleton.getInstance().getDatasource().getLibraryItems(new ArrayList<LibraryItem>())) {
            art.add(item.getTitle() + " " + item.getRemoteArtUrl());
        }
        // A null art URL concatenates as the text "null", hence "Course Three null".
        assertEquals(Arrays.asList("Course Two https://www.library-app.example/covers/c2.jpg", "Course Three null"), art);
    }

    @Test
    public void failedAndCancelledDownloadsLeaveTheLibrary() {
        WebView web = webView(DiscoverBooksFragment.class);
        // This request blocks in the server until mFail opens. The row can appear while the
        // download is still pending.
        startDownload(web, "/missing", "Lost Book", "lost.epub");
        TestUtil.waitFor("failing row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row("Lost Book") != null;
            }
        });
        // The server now answers 404. The failed download must take its row out of the list and
        // leave library_table empty.
        mFail.countDown();
        waitForGone("Lost Book");

        startDownload(web, "/slow", "Slow Book", "slow.epub");
        final NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Action[] cancel = new Notification.Action[1];
        TestUtil.waitFor("progress notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each round scans every posted notification and keeps the first action of any
                // notification that has actions. The last such notification seen wins.
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    cancel[0] = notification.actions != null ? notification.actions[0] : cancel[0];
                }
                // Waits for both the cancel action and the row, so the cancel hits a download that
                // already has a library entry.
                return cancel[0] != null && row("Slow Book") != null;
            }
        });
        try {
            // Fires the action's PendingIntent as a tap on the notification's button would.
            cancel[0].actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        waitForGone("Slow Book");
        // Releases the rest of /slow only after the row is gone, then gives any late write 500 ms.
        // The saved file must still be absent.
        mRelease.countDown();
        TestUtil.settle(500);
        assertFalse(new File(mActivity.getFilesDir(), "Download/slow.epub").exists());
    }

    /**
     * The row takes the manager's "Complete" status and its progress text goes.
     */
    private void downloadAndCheck(WebView web, final String title, String name) throws IOException {
        startDownload(web, "/book", title, name);
        TestUtil.waitFor(title + " complete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = row(title);
                // Done means the row is on screen, its progress text is no longer visible, and the
                // adapter's item reports the status text "Complete".
                return row != null && row.findViewById(R.id.tv_downloading_progress).getVisibility() != View.VISIBLE
                        && "Complete".equals(item(title).downloadStatusText);
            }
        });
        assertEquals(0, ((ViewPager) mActivity.findViewById(R.id.container)).getCurrentItem());
        // The file saved under filesDir/Download/ with the disposition's file name must equal the
        // served 64 KiB exactly.
        assertArrayEquals(FILE, Files.readAllBytes(new File(mActivity.getFilesDir(), "Download/" + name).toPath()));
    }

    /**
     * The page's script hands its HTML to the JavaScript interface (the title comes from its h1),
     * then a link starts a download.
     */
    private void startDownload(WebView web, String path, String title, String name) {
        ((JScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT"))
                .processHTML("<html><h1>" + title + "</h1><h2>An Author</h2></html>", STORE + "book");
        // The Content-Disposition header carries the file name that downloadAndCheck later looks
        // for under filesDir/Download.
        shadowOf(web).getDownloadListener().onDownloadStart(
                "http://127.0.0.1:" + mServer.getAddress().getPort() + path + "?a=123456789",
                "agent", "attachment; filename=\"" + name + "\"", "application/epub+zip", FILE.length);
    }

    private void waitForGone(final String title) {
        TestUtil.waitFor(title + " gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Gone means no visible row has the title and the library table holds no data at
                // all, so the callers start each download from an empty library.
                return row(title) == null
                        && !DatasourceSingleton.getInstance().getDatasource().hasData("library_table");
            }
        });
    }

    /**
     * Looks only at the RecyclerView's attached children, so a row that is not laid out counts as
     * absent. It returns the first child whose title text matches.
     */
    private View row(String title) {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.rv_library_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.tv_book_title)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private LibraryItem item(String title) {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.rv_library_recycler);
        // Searches the adapter's data rather than its views. This finds an item even when its row
        // is not on screen, and returns null when no title matches.
        for (Object item : ((LibraryListRVA) list.getAdapter()).getLibraryItems()) {
            if (title.equals(((LibraryItem) item).getTitle())) {
                return (LibraryItem) item;
            }
        }
        return null;
    }

    private WebView webView(Class<?> type) {
        return (WebView) page(type).findViewById(R.id.main_web_view);
    }

    /**
     * Returns the view of the first attached fragment of the given type. It fails with an
     * AssertionError when the tab has not been opened yet.
     */
    private View page(Class<?> type) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not attached");
    }
}
