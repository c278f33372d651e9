/*
 * Robolectric tests of the library page of NewLibraryActivity, run against a local HTTP server
 * that serves generated files. download() makes rows outside the UI: it enqueues a
 * download-manager request for a server file and then stores a library entry through the test's
 * own Datasource. The activity picks the entries up when pull() fires the list's refresh listener,
 * or when an activity starts. Files whose names begin with "slow" stop at 50 of their 100 bytes
 * until mGate opens, so progress and partial states can be asserted. Downloads and list loads
 * finish off the main thread, so checks go through TestUtil.waitFor and settle.
 */
package com.sylevik.android.library;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.lib.BatchQuery;
import com.novoda.downloadmanager.lib.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sylevik.android.R;
import com.sylevik.android.TestUtil;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.library.recycler.LibraryListRVA;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.util.CommonConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static com.sylevik.android.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library page's jobs, from the app's start: rows and their download progress, edit and
 * remove, settings, the rating dialogs, opening e-books and PDFs, the first-run upgrade and back.
 * Rows are made as the store page makes them: a download enqueued, then a library entry.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Length of every file the server builds with bytes(name), i.e. every file except the "big"
     * ones. Tests compare local file lengths against it to know a download finished.
     */
    private static final int SIZE = 100;

    /**
     * "slow" handlers block on this after 50 bytes. One countDown releases all of them, and
     * tearDown opens it too.
     */
    private final CountDownLatch mGate = new CountDownLatch(1);
    private HttpServer mServer;
    private Context mContext;
    private Datasource mDatasource;

    @Before
    public void setUp() throws IOException {
        TestUtil.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        // Its own instance: the app's shares one connection field between the main thread and
        // the list loader's thread.
        mDatasource = new Datasource(mContext);
        // Together with the next statement, which sets the first-run flag RUN_TASK_CLEAR_SHARES to
        // false, this lets start() skip the upgrade spinner in most tests.
        // firstStartUpgradeDeletesSharedCopiesOnce clears the prefs to run the upgrade.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mContext.getSharedPreferences(CommonConstants.TASKS, Context.MODE_PRIVATE).edit()
                .putBoolean(CommonConstants.RUN_TASK_CLEAR_SHARES, false).commit();
        // "big…" files have 1.5 MB; "slow…" files send 40 bytes, 10 more, then wait for the gate.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No executor is set, so handlers run one at a time on the server's own thread. While a
        // "slow" file waits at the gate, requests that come after it wait too.
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Drops the leading slash: a request for "/slow.mp3" gives "slow.mp3", the name
                // download() put in the URL.
                String name = exchange.getRequestURI().getPath().substring(1);
                // "big" files are 1,536 × 1,024 = 1,572,864 zero bytes. All others are the
                // 100-byte pattern from bytes(name).
                byte[] body = name.startsWith("big") ? new byte[1536 * 1024] : bytes(name);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                int sent = 0;
                // 40 bytes, a 300 ms pause, then 10 more give 50 of 100 bytes, which the list
                // shows as "Downloading 50%". The 300 ms pause lets the client see the first 40
                // bytes before the 50.
                if (name.startsWith("slow")) {
                    out.write(body, 0, 40);
                    out.flush();
                    try {
                        Thread.sleep(300);
                        out.write(body, 40, 10);
                        out.flush();
                        mGate.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    sent = 50;
                }
                // For a slow file, this sends the remaining 50 bytes once the gate opens. For
                // other files, it sends the whole body at once.
                out.write(body, sent, body.length - sent);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // The gate opens before the server stops, so a handler still waiting on it can finish its
        // write.
        mGate.countDown();
        mServer.stop(0);
    }

    @Test
    public void rowsShowTitleKindAndProgressAndPullToRefreshReloads() {
        NewLibraryActivity activity = start();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_library_recycler);
        download("Slow Book", "audio/mpeg", "slow.mp3");
        download("An Ebook", "application/epub+zip", "b.epub");
        download("A Pdf", "application/pdf", "c.pdf");
        // The list loaded when the activity started, before these entries existed. It stays empty
        // until a pull reloads it.
        TestUtil.settle(300);
        assertEquals(0, rv.getAdapter().getItemCount());

        pull(activity);
        // Row 0 is the slow file, stalled at 50 of 100 bytes. The rows come back in the order
        // download() stored them.
        waitFor("Downloading 50%", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 3
                        && "Downloading 50%".equals(text(rv, 0, R.id.tv_downloading_progress));
            }
        });
        String[] titles = {"Slow Book", "An Ebook", "A Pdf"};
        // Each kind maps to its icon: an audio mimetype gives headphones, epub gives the epub
        // icon, and pdf gives the document icon.
        int[] kinds = {R.drawable.ic_headphones, R.drawable.download_application_epub_zip, R.drawable.ic_document};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(rv, i, R.id.tv_book_title));
            ImageView kind = (ImageView) row(rv, i).findViewById(R.id.iv_content_ind);
            assertEquals(kinds[i], shadowOf(kind.getDrawable()).getCreatedFromResId());
        }

        mGate.countDown();
        // After the gate opens, the slow file reaches all 100 bytes and its row hides the progress
        // text.
        waitFor("slow download complete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return internal("slow.mp3").length() == SIZE
                        && row(rv, 0).findViewById(R.id.tv_downloading_progress).getVisibility() != View.VISIBLE;
            }
        });
    }

    @Test
    public void editTogglesRemoveControlsAndRemoveDropsRowFileAndDownload() {
        NewLibraryActivity activity = start();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_library_recycler);
        download("Slow Book", "audio/mpeg", "slow.mp3");
        download("A Pdf", "application/pdf", "c.pdf");
        pull(activity);
        // Waits until the slow file has exactly its first 50 bytes, so the removal below hits a
        // download that is still running.
        waitFor("partial download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 2 && internal("slow.mp3").length() == 50;
            }
        });
        // The edit button sits in the activity's bar, outside the list, so lookups start from the
        // window's decor view.
        View bar = activity.getWindow().getDecorView();
        click(bar, R.id.fl_edit_menu);
        assertEquals("Done", text(bar, R.id.tv_edit));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.fl_remove_left).getVisibility());
        click(bar, R.id.fl_edit_menu);
        assertEquals("Edit", text(bar, R.id.tv_edit));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.fl_remove_left).getVisibility());

        click(bar, R.id.fl_edit_menu);
        // With edit mode on again, the remove control of row 0 (Slow Book) brings up a confirm
        // dialog titled with the row's title.
        click(row(rv, 0), R.id.fl_remove_left);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove Slow Book", text(confirm.getWindow().getDecorView(), R.id.alertTitle));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("list reloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 1 && "A Pdf".equals(text(rv, 0, R.id.tv_book_title));
            }
        });
        // The removal also ends edit mode: the bar's button reads "Edit" again.
        assertEquals("Edit", text(bar, R.id.tv_edit));
        assertEquals(1, mDatasource.getLibraryItems(new ArrayList<LibraryItem>()).size());
        // Opening the gate after removal lets the server send the rest. The file must still not be
        // written, and the manager must keep only the PDF's download.
        mGate.countDown();
        TestUtil.settle(300);
        assertFalse(internal("slow.mp3").exists());
        assertEquals(1, DownloadManagerBuilder.from(mContext).build().query(BatchQuery.ALL).getCount());
    }

    @Test
    public void settingsShowVersionUsageAndStorageThenClose() {
        NewLibraryActivity activity = start();
        // 1,572,864 + 100 bytes are downloaded, and the usage line below reads "1 MB used" for
        // them.
        download("Big Book", "audio/mpeg", "big.mp3");
        download("An Ebook", "application/epub+zip", "b.epub");
        waitFor("files", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return internal("big.mp3").length() == 1536 * 1024 && internal("b.epub").length() == SIZE;
            }
        });
        View root = activity.getWindow().getDecorView();
        click(root, R.id.iv_settings);
        assertEquals("Version 1.6", text(root, R.id.tv_app_version));
        assertTrue(text(root, R.id.tv_app_usage).startsWith("Usage: "));
        assertEquals("2 books retrieved from store.", text(root, R.id.tv_books_retrieved));
        assertTrue(text(root, R.id.tv_mb_used).matches("1 MB used / \\d+ MB available\\."));

        ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.container_settings).getView())
                .getChildAt(0).performClick();
        // A click on the first child of the settings fragment's view closes the settings
        // container.
        TestUtil.settle(100);
        assertFalse(shown(activity, R.id.container_settings));
    }

    /**
     * A rotation recreates the activity; the pager keeps its library page, whose list and edit
     * mode still work.
     */
    @Test
    public void afterRotationTheListAndEditModeStillWork() {
        // The entry exists before the activity is built, so the activity's first load finds it
        // without a pull.
        download("A Pdf", "application/pdf", "c.pdf");
        ActivityController<NewLibraryActivity> controller = Robolectric.buildActivity(NewLibraryActivity.class).setup();
        // recreate() destroys the activity and builds a new one, as a rotation does.
        // controller.get() then returns the new instance.
        controller.recreate();
        NewLibraryActivity activity = controller.get();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_library_recycler);
        waitFor("row after rotation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "A Pdf".equals(text(rv, 0, R.id.tv_book_title));
            }
        });
        click(activity.getWindow().getDecorView(), R.id.fl_edit_menu);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.fl_remove_left).getVisibility());
    }

    /**
     * Each pause drops what the resume before it registered: the activity's download receiver,
     * the player's receiver and the list's download observer stay one each.
     */
    @Test
    public void pauseAndResumeKeepOneRegistrationEach() {
        ActivityController<NewLibraryActivity> controller = Robolectric.buildActivity(NewLibraryActivity.class).setup();
        final RecyclerView rv = (RecyclerView) controller.get().findViewById(R.id.rv_library_recycler);
        download("A Book", "audio/mpeg", "a.mp3");
        pull(controller.get());
        waitFor("row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rv, 0) != null;
            }
        });
        // The list registers exactly one observer on the download batches URI.
        assertEquals(1, shadowOf(mContext.getContentResolver()).getContentObservers(
                DownloadManagerBuilder.from(mContext).build().getBatchesUri()).size());
        // A tap on the audio row comes before the pause/resume cycles, so the player's receiver is
        // registered when the cycles run.
        click(row(rv, 0), R.id.rl_item_content);
        // Two full cycles. Each pause must undo the resume before it, so counts stay at one
        // instead of growing by one per resume.
        controller.pause().resume().pause().resume();
        assertEquals(1, TestUtil.receivers(mContext.getString(R.string.message_event_download_started)));
        assertEquals(1, TestUtil.receivers(mContext.getString(R.string.message_event_exo_paused)));
    }

    /**
     * An audiobook and an e-book stored in one call keep their own kinds.
     */
    @Test
    public void oneCallStoresEachItemWithItsOwnKind() {
        LibraryItem book = new LibraryItem();
        book.setAudioBook(true);
        book.setLocalUrl("Download/a.mp3");
        LibraryItem ebook = new LibraryItem();
        ebook.setLocalUrl("Download/b.epub");
        // Both items go in one call; each must keep its own audio flag when read back in the same
        // order.
        mDatasource.createBookLibraryEntry(book, ebook);
        ArrayList<LibraryItem> items = mDatasource.getLibraryItems(new ArrayList<LibraryItem>());
        assertTrue(items.get(0).isAudioBook());
        assertFalse(items.get(1).isAudioBook());
    }

    @Test
    public void ratingYesLeadsToStoreLinkAndIsNotAskedAgain() {
        NewLibraryActivity activity = start();
        download("A Pdf", "application/pdf", "c.pdf");
        // With a finished PDF in the list, the pull brings up the "dialog-enjoying" question,
        // which dialog() waits for.
        pull(activity);
        click(dialog(activity, "dialog-enjoying"), R.id.button_dialog_positive);
        click(dialog(activity, "dialog-review"), R.id.button_dialog_positive);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        // A second activity over the same data. Once its completed row has loaded and 300 ms have
        // passed, the question must not be asked again.
        NewLibraryActivity again = start();
        final RecyclerView rv = (RecyclerView) again.findViewById(R.id.rv_library_recycler);
        waitFor("completed row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 1
                        && ((LibraryItem) ((LibraryListRVA) rv.getAdapter()).getLibraryItems().get(0)).downloadCompleted;
            }
        });
        TestUtil.settle(300);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog-enjoying"));
    }

    @Test
    public void ratingNoLeadsToFeedbackMail() {
        NewLibraryActivity activity = start();
        download("A Pdf", "application/pdf", "c.pdf");
        pull(activity);
        click(dialog(activity, "dialog-enjoying"), R.id.button_dialog_negative);
        View feedback = dialog(activity, "dialog-send-feedback");
        ((TextInputLayout) feedback.findViewById(R.id.text_input_user_feedback)).getEditText().setText("More books");
        click(feedback, R.id.button_dialog_positive);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("More books", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingPdfAndEbookCopiesThemOutAndOpensThem() throws IOException {
        // A device's external storage has its Download folder.
        File shared = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // mkdirs creates the shared Download folder under external storage, where the app copies
        // files before opening them.
        shared.mkdirs();
        NewLibraryActivity activity = start();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_library_recycler);
        download("A Pdf", "application/pdf", "c.pdf");
        download("An Ebook", "application/epub+zip", "b.epub");
        pull(activity);
        waitFor("rows and files", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getAdapter().getItemCount() == 2 && internal("c.pdf").length() == SIZE
                        && internal("b.epub").length() == SIZE;
            }
        });

        // The tap copies the internal PDF to the shared folder and opens a chooser for that copy's
        // file URI with the PDF mimetype.
        click(row(rv, 0), R.id.rl_item_content);
        Intent pdf = chooserTarget(activity);
        File pdfCopy = new File(shared, "c.pdf");
        assertEquals("application/pdf", pdf.getType());
        assertEquals(Uri.fromFile(pdfCopy), pdf.getData());
        assertArrayEquals(bytes("c.pdf"), Files.readAllBytes(pdfCopy.toPath()));
        // A second tap opens the copy without copying again.
        Files.write(pdfCopy.toPath(), new byte[]{1});
        // The copy was shrunk to one byte. If it were copied again it would be back to 100 bytes,
        // so a length of 1 proves the second tap reused it.
        click(row(rv, 0), R.id.rl_item_content);
        assertEquals(Uri.fromFile(pdfCopy), chooserTarget(activity).getData());
        assertEquals(1, pdfCopy.length());

        click(row(rv, 1), R.id.rl_item_content);
        Intent epub = chooserTarget(activity);
        File copy = new File(shared, "b.epub");
        assertEquals("application/epub+zip", epub.getType());
        // The e-book intent is bound to one reader package rather than left to any app.
        assertEquals("com.google.android.apps.books", epub.getPackage());
        assertArrayEquals(bytes("b.epub"), Files.readAllBytes(copy.toPath()));
        Files.write(copy.toPath(), new byte[]{1});
        click(row(rv, 1), R.id.rl_item_content);
        // After the copy exists, the second tap starts a market details link for that same reader
        // package, and the copy keeps its 1-byte content.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.books", reader.getDataString());
        assertEquals(1, copy.length());
    }

    /**
     * A PDF whose file is missing opens nothing and leaves no copy behind, so once the file is
     * there a tap copies it and opens it.
     */
    @Test
    public void aPdfWithoutItsFileOpensNothingUntilTheFileIsThere() throws IOException {
        File shared = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        shared.mkdirs();
        // Only a library entry, with no download and no file under filesDir.
        LibraryItem item = new LibraryItem();
        item.setTitle("A Pdf");
        item.setLocalUrl(Environment.DIRECTORY_DOWNLOADS + "/c.pdf");
        mDatasource.createBookLibraryEntry(item);
        final NewLibraryActivity activity = start();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_library_recycler);
        waitFor("row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rv, 0) != null;
            }
        });
        click(row(rv, 0), R.id.rl_item_content);
        waitFor("message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The file could not be opened.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Besides the toast, no activity starts and no copy appears in the shared folder. The next
        // tap below therefore finds nothing stale to reuse.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(shared, "c.pdf").exists());

        // The folder is created first, because nothing has downloaded into filesDir/Download in
        // this test.
        internal("c.pdf").getParentFile().mkdirs();
        Files.write(internal("c.pdf").toPath(), bytes("c.pdf"));
        click(row(rv, 0), R.id.rl_item_content);
        assertEquals(Uri.fromFile(new File(shared, "c.pdf")), chooserTarget(activity).getData());
        assertArrayEquals(bytes("c.pdf"), Files.readAllBytes(new File(shared, "c.pdf").toPath()));
    }

    @Test
    public void firstStartUpgradeDeletesSharedCopiesOnce() throws IOException {
        // With the prefs cleared, the flag reads as unset, which is what makes the upgrade run on
        // this start.
        mContext.getSharedPreferences(CommonConstants.TASKS, Context.MODE_PRIVATE).edit().clear().commit();
        LibraryItem item = download("A Pdf", "application/pdf", "c.pdf");
        // The shared copy sits at the same relative path as the entry's local URL,
        // "Download/c.pdf", but under external storage.
        File shared = new File(Environment.getExternalStorageDirectory(), item.getLocalUrl());
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), new byte[]{1});

        start();
        final ProgressDialog spinner = spinner();
        assertTrue(spinner.isShowing());
        assertEquals("Upgrading...", shadowOf(spinner).getMessage().toString());
        waitFor("upgrade finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !spinner.isShowing();
            }
        });
        assertFalse(shared.exists());
        assertFalse(mContext.getSharedPreferences(CommonConstants.TASKS, Context.MODE_PRIVATE)
                .getBoolean(CommonConstants.RUN_TASK_CLEAR_SHARES, true));

        Files.write(shared.toPath(), new byte[]{1});
        start();
        TestUtil.settle(1500);
        // No new progress dialog was shown on the second start: the last one is still the one from
        // the first start. The shared file written again survives.
        assertSame(spinner, spinner());
        assertTrue(shared.exists());
    }

    @Test
    public void backClosesInnermostLayerFirstThenLeaves() {
        NewLibraryActivity activity = start();
        final RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_library_recycler);
        download("A Book", "audio/mpeg", "a.mp3");
        pull(activity);
        waitFor("downloaded row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(rv, 0) != null && internal("a.mp3").length() == SIZE;
            }
        });
        View root = activity.getWindow().getDecorView();
        click(root, R.id.iv_settings);
        // Opens several layers in turn: settings, the audio row, the podcasts page and a category,
        // then the bookmark menu, option 1 in that menu, and the bookmark menu again. Each back
        // press below should close only the innermost one.
        click(row(rv, 0), R.id.rl_item_content);
        click(root, R.id.btn_podcasts);
        TestUtil.settle(200);
        row((RecyclerView) activity.findViewById(R.id.rv_podcast_categories), 0).performClick();
        click(root, R.id.fl_bookmark_menu);
        TestUtil.settle(200);
        row((RecyclerView) activity.findViewById(R.id.rv_options_menu_recycler), 1).performClick();
        click(root, R.id.fl_bookmark_menu);
        TestUtil.settle(200);

        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // The first back press only hides the expanded bottom sheet.
        activity.onBackPressed();
        TestUtil.settle(500);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        // Then one press per layer, innermost first. Each press must close exactly the container
        // it is checked against.
        for (int layer : new int[]{R.id.container_bookmarks, R.id.container_my_podcast_fragment,
                R.id.container_fragments, R.id.container_settings}) {
            assertTrue(shown(activity, layer));
            activity.onBackPressed();
            TestUtil.settle(100);
            assertFalse(shown(activity, layer));
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // With all layers closed, the pager is still on item 2, where the podcasts button left it.
        // The next press returns it to item 0, and only a press on item 0 finishes the activity.
        assertEquals(2, pager.getCurrentItem());
        activity.onBackPressed();
        TestUtil.settle(100);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each call builds a new activity through create, start and resume. Tests that call it twice
     * get two instances.
     */
    private NewLibraryActivity start() {
        return Robolectric.buildActivity(NewLibraryActivity.class).setup().get();
    }

    /**
     * Makes a row as DiscoverBooksFragment does when a store page starts a download.
     */
    private LibraryItem download(String title, String mimetype, String name) {
        LibraryItem item = new LibraryItem();
        item.setTitle(title);
        item.setMimetype(mimetype);
        // Marks the item as an audiobook whenever the mimetype contains "audio", e.g.
        // "audio/mpeg".
        item.setAudioBook(mimetype.contains("audio"));
        // The local URL is relative, e.g. "Download/c.pdf". internal() resolves the same path
        // under filesDir.
        item.setLocalUrl(Environment.DIRECTORY_DOWNLOADS + "/" + name);
        // Called before the entry is stored, as the comment above says the store fragment does
        // when a page starts a download.
        mDatasource.removeDuplicates(item);
        Request request = new Request(Uri.parse("http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name))
                .setDestinationInInternalFilesDir(Environment.DIRECTORY_DOWNLOADS, name)
                .setNotificationVisibility(1)
                .setTitle(title);
        request.alwaysAttemptResume();
        // The id the manager returns is kept on the item, so its row can match the download when
        // reading progress and when removing.
        item.setDownloadManagerReferenceId(DownloadManagerBuilder.from(mContext).build().enqueue(request));
        // The entry is stored only after enqueue, so the stored row carries the download's id.
        mDatasource.createBookLibraryEntry(item);
        return item;
    }

    /**
     * A pull on the list: the refresh listener the fragment gave the layout (the layout itself
     * calls it only when its spinner animation ends, which needs drawing).
     */
    private static void pull(NewLibraryActivity activity) {
        try {
            // Reads the listener the fragment set on the layout and calls onRefresh directly,
            // doing what a finished pull would do.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_layout)))
                    .onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @return the view of the rating dialog with this tag, once it shows.
     */
    private static View dialog(final NewLibraryActivity activity, final String tag) {
        waitFor(tag, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done only once the fragment exists and its dialog has been created and is
                // showing. A fragment that is merely added but not yet shown does not count.
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * @return the intent offered by the next chooser started, once it starts.
     */
    private static Intent chooserTarget(final NewLibraryActivity activity) {
        final Intent[] started = new Intent[1];
        waitFor("chooser", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes each intent off the shadow's queue. Every poll
                // consumes one, and the first non-null intent is the one checked.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // Returns the intent wrapped inside the chooser.
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * @return the last spinner shown, or null.
     */
    private static ProgressDialog spinner() {
        ProgressDialog spinner = null;
        // Keeps the last ProgressDialog among all dialogs shown so far. The result is null when
        // none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                spinner = (ProgressDialog) dialog;
            }
        }
        return spinner;
    }

    private static boolean shown(NewLibraryActivity activity, int container) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        // True only when a fragment sits in the container and is still added. A fragment that was
        // removed, or never placed there, counts as not shown.
        return fragment != null && fragment.isAdded();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The 100 ms settle runs the main-looper work the click posted, such as fragment
        // transactions, before the next lookup.
        TestUtil.settle(100);
    }

    private File internal(String name) {
        return new File(mContext.getFilesDir(), Environment.DIRECTORY_DOWNLOADS + "/" + name);
    }

    private static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // The result is null when the position has no laid-out holder yet, so waitFor conditions
        // can poll it safely.
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView rv, int position, int id) {
        // The result is null when the row is not laid out yet, instead of throwing.
        return row(rv, position) == null ? null : text(row(rv, position), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static byte[] bytes(String name) {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // Byte i is the name's first character plus i, cut to a byte. For "c.pdf" ('c' = 99)
            // the body runs 99, 100, … 127, then -128 at i = 29. Names with different first
            // letters get different bodies.
            body[i] = (byte) (name.charAt(0) + i);
        }
        return body;
    }
}
