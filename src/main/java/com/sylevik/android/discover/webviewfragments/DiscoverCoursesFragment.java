/*
 * Shows a catalog web page in a WebView and turns downloads started from it into queued background
 * downloads that are recorded in the library datasource. The WebView client switches between the
 * loading, page and error views around each load. After each finished page it injects script that
 * passes the page HTML and URL to the JavaScript bridge, whose selection callback stores a title,
 * author and art URL in fields. A download event builds a LibraryItem from those fields and the
 * download details, then passes it through a storage permission check, parking it in a field while
 * a request is pending. startDownload then derives a file name, classifies the item, removes
 * duplicates, enqueues the request, logs an analytics event and creates the library entry.
 */
package com.sylevik.android.discover.webviewfragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sylevik.android.FragmentBase;
import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.application.DatasourceSingleton;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.discover.jscript.JScriptInterface;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.util.CommonConstants;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.novoda.downloadmanager.lib.Request;

/**
 * Acts as the bridge's selection listener and as the click handler for the back, forward and retry
 * buttons, so state shared between the page callbacks and the download path lives in fields of
 * this fragment.
 */
public class DiscoverCoursesFragment extends FragmentBase implements JScriptInterface.SelectionListener, View.OnClickListener {

    private static final String TAG = DiscoverCoursesFragment.class.getSimpleName();
    /**
     * First page that setUpWebView loads; it is also the initial value of mCurrentUrl.
     */
    String startAddress = "https://www.library-app.example/catalog/learn-language";
    private WebView mWebView;
    private String mCurrentUrl;
    private OnFragmentInteractionListener mListener;
    private ProgressBar mLoadingProgress;
    private FrameLayout mErrorPage;
    private Button mRetryButton;

    /**
     * When true, the next finished page clears the WebView back history and then resets this flag,
     * so the clear happens once per request.
     */
    private boolean mClearHistoryOnLoad;
    /**
     * Starts false and is set in onPageFinished; while false, onClick ignores everything but the
     * retry button.
     */
    private boolean mUserLoggedIn;
    private ImageButton mWebviewBack, mWebviewFwd;

    /**
     * Title, author and art URL come from the most recent bridge selection and are read when a
     * download starts; the agent string keeps the extended value set in setUpWebView.
     */
    private String mTitle, mAuthor, mRemoteArtUrl, mUserAgentString;
    /**
     * Holds the item whose download waits for the storage permission result.
     */
    private LibraryItem mPendingLibraryDownload;
    private Tracker mTracker;


    // Download Manager Class used to perform downloading in background
    private DownloadManager mDownloadManager;
    /**
     * Taken from the singleton at construction, before the fragment is attached.
     */
    private Datasource mDatasource;

    private static final boolean DEBUG  = false;

    /**
     * Creates a fragment with an empty arguments bundle attached.
     */
    public static DiscoverCoursesFragment newInstance(String articleUrl) {
        DiscoverCoursesFragment fragment = new DiscoverCoursesFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public DiscoverCoursesFragment(){
        mDatasource = DatasourceSingleton.getInstance().getDatasource();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Built from the application context, so the manager does not hold the hosting activity.
        mDownloadManager = DownloadManagerBuilder.from(AycApplication.getAppContext()).build();
        mTracker = AycApplication.getInstance().getDefaultTracker();
    }

    /**
     * Requires the host to implement OnFragmentInteractionListener; otherwise the RuntimeException
     * aborts attachment. startDownload calls mListener, so it depends on this check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_discover_books, container, false);

        mWebView=(WebView) v.findViewById(R.id.main_web_view);
        mWebviewBack = (ImageButton) v.findViewById(R.id.btn_webview_back);
        mWebviewFwd = (ImageButton) v.findViewById(R.id.btn_webview_fwd);
        mWebviewBack.setOnClickListener(this);
        mWebviewFwd.setOnClickListener(this);
        mLoadingProgress = (ProgressBar) v.findViewById(R.id.page_progress_bar);
        mErrorPage = (FrameLayout) v.findViewById(R.id.error_page_included);
        // Hidden at first while keeping its layout space; later showErrorView calls switch it
        // between VISIBLE and GONE.
        mErrorPage.setVisibility(View.INVISIBLE);
        mRetryButton= (Button) v.findViewById(R.id.btn_retry_page);
        mRetryButton.setOnClickListener(this);

        // Runs after all views are looked up, because the client callbacks it installs use the
        // progress bar and error page.
        setUpWebView();

        return v;
    }

    /**
     * Does nothing when the layout has no WebView. Otherwise it enables JavaScript and DOM
     * storage, registers the bridge under the name HTMLOUT that the injected script calls,
     * installs the page and download callbacks, and loads the start address.
     */
    public void setUpWebView() {

        if (mWebView != null) {

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            mWebView.addJavascriptInterface(new JScriptInterface(this), "HTMLOUT");

            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // only a page that fails shows the error view, not a failed image or script
                    if (request.isForMainFrame()) {
                        showErrorView(true);
                    }
                }

                // The support mailto link opens an email chooser and returns true, so the WebView
                // does not try to load it; every other URL falls back to the default handling.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled;

                    if(url.equalsIgnoreCase("mailto:support@library-app.example?subject=Reader%20App%20Question")){
                        launchEmailIntent();
                        handled = true;
                    }
                    else{
                        if(url.equalsIgnoreCase("https://www.library-app.example/logout")){
                        }

                        handled = super.shouldOverrideUrlLoading(view, url);
                    }
                    return handled;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // show the loading state while the page loads
                    showLoading(true);
                    showWebView(false);
                    showErrorView(false);
                }

                // Shows the page and records its URL, then runs the script that posts the page
                // HTML and URL to the bridge.
                @Override
                public void onPageFinished(WebView view, String url) {
                    showLoading(false);
                    showWebView(true);

                    mCurrentUrl = url;

                    // clear out the back stack if requested
                    if(mClearHistoryOnLoad){
                        mWebView.clearHistory();
                        mClearHistoryOnLoad = false;
                    }

                    // Before login, and only while attached, the landing page marks the user
                    // logged in and clears history so back cannot return to the login screen. The
                    // login page keeps the flag false, and any other page also counts as logged
                    // in. Once logged in, the script runs on every page without the isAdded check.
                    if(!mUserLoggedIn) {
                        if (isAdded()) {
                            if(url.equalsIgnoreCase("https://www.library-app.example/unlimited-audiobooks-and-ebooks")){
                                mWebView.clearHistory();
                                mUserLoggedIn = true;

                            }
                            else if(url.equalsIgnoreCase("https://www.library-app.example/app_login")){
                                mUserLoggedIn = false;
                            }
                            else{
                                mUserLoggedIn = true;
                            }
                            String getDownloadLinksJS = "javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>', document.URL);";
                            getDownloadLinksJS = getDownloadLinksJS.replaceAll("\\n", "<br/>");
                            mWebView.loadUrl(getDownloadLinksJS);
                        }
                    }
                    else{
                        mWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>', document.URL);");
                    }

                }
            });
            mWebView.setWebChromeClient(new WebChromeClient());
            // Appends an app marker to the default agent; the combined value is kept in
            // mUserAgentString.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " SyleVikAppAndroid");
            mUserAgentString = webSettings.getUserAgentString();

            // setMixedContentMode exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // Each download combines the callback's URL, agent, content description, type and
            // length with the latest bridge selection, and derives the art URL from the download
            // URL, before the permission check.
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDescription, String mimetype, long contentLength) {
                    LibraryItem libraryItem = new LibraryItem();
                    libraryItem.setDownloadUrl(url);
                    libraryItem.setDownloadUserAgent(userAgent);
                    libraryItem.setDownloadContentDesc(contentDescription);
                    libraryItem.setMimetype(mimetype);
                    libraryItem.setDownloadLength(contentLength);
                    libraryItem.setTitle(mTitle);
                    libraryItem.setAuthor(mAuthor);
                    libraryItem.setRemoteArtUrl(parseArtUrl(url));
                    checkPermissions(libraryItem);
                }
            });
            mCurrentUrl = startAddress;
            mWebView.loadUrl(startAddress);
        }
    }

    private void showLoading(boolean show){
        if(show){
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        else{
            mLoadingProgress.setVisibility(View.GONE);
        }
    }

    private void showWebView(boolean show){
        if(show){
            mWebView.setVisibility(View.VISIBLE);
        }
        else{
            mWebView.setVisibility(View.GONE);
        }

    }
    private void showErrorView(boolean show){
        if(show){
            mErrorPage.setVisibility(View.VISIBLE);
        }
        else{
            mErrorPage.setVisibility(View.GONE);
        }
    }

    // builds the cover art url from the 9 characters following "a=" in the download url, or
    // null when the url has no such id
    private String parseArtUrl(String url){

        String jpegUrl;
        String id;
        int sInd = url.indexOf("a=") + 2;
        int endInd= sInd + 9;
        if (sInd < 2 || endInd > url.length()) {
            return null;
        }
        id = url.substring(sInd,endInd);
        jpegUrl = "http://downloads.library-app.example/" + id + "/" + id + ".jpg";

        return jpegUrl;
    }


    /**
     * ACTION_SENDTO with a mailto URI limits the choices to email apps; the chooser always asks
     * which one to use.
     */
    private void launchEmailIntent(){
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@library-app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Reader App Question");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /**
     * Returns false when the WebView has no back history, so the caller can handle the back press
     * itself.
     */
    public boolean goBack(){
        boolean handled;
        if(mWebView.canGoBack()){
            mWebView.goBack();
            handled = true;
        }
        else{
            handled = false;
        }
        return handled;
    }

    /**
     * Forward and back move only when history allows it, then mark the button selected if more
     * history remains in that direction. Retry works even before login.
     */
    @Override
    public void onClick(View v) {
        if(mUserLoggedIn || v.getId() == R.id.btn_retry_page) {
            switch (v.getId()) {
                case R.id.btn_webview_fwd:
                    if(mWebviewFwd.isEnabled()) {
                        if (mWebView.canGoForward()) {
                            mWebView.goForward();
                        }
                        if(mWebView.canGoForward()){
                            mWebviewFwd.setSelected(true);
                        }
                    }
                    break;
                case R.id.btn_webview_back:
                    if(mWebviewBack.isEnabled()) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        }
                        if(mWebView.canGoBack()){
                            mWebviewBack.setSelected(true);
                        }
                    }
                    break;
                // Hiding the error view first leaves the page views to onPageStarted and
                // onPageFinished during the reload.
                case R.id.btn_retry_page:
                    showErrorView(false);
                    mWebView.reload();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBookSelected(final String title, final String author, String artUrl) {
        mTitle = title;
        mAuthor = author;
        mRemoteArtUrl = artUrl;
    }

    @Override
    public void onNoSelection() { }


    /**
     * The host receives onBookDownloadStarted after startDownload creates a library entry.
     */
    public interface OnFragmentInteractionListener{
        void onBookDownloadStarted();
        void onUserLoggedIn();
        void onUserNotLoggedIn();
    }

    /**
     * From API 23 storage access is a runtime permission: a granted one starts at once, otherwise
     * the item is parked and a request is made. Below API 23 the install-time grant applies and
     * the download starts directly.
     */
    private void checkPermissions(LibraryItem libraryItem) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startDownload(libraryItem);
            } else {
                mPendingLibraryDownload = libraryItem;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonConstants.PERMISSION_REQUEST_CODE);
            }
        } else {
            startDownload(libraryItem);
        }
    }

    // Initiates Download Manager who will perform download
    private void startDownload(LibraryItem libraryItem) {
        String filename;
        String url = libraryItem.getDownloadUrl();
        String userAgent = libraryItem.getDownloadUserAgent();
        String contentDescription = libraryItem.getDownloadContentDesc();
        long contentLength = libraryItem.getDownloadLength();

        // Content Disposition is not consistent, attempt to base the name on the URL and mimetype
        if (!contentDescription.contains("\"")) {
            String lowerUrl = url.toLowerCase();
            String mimetype = "podcast";
            libraryItem.setMimetype(mimetype);
            String episodeUrl;
            if(url.contains(".mp3")) {
                episodeUrl = lowerUrl.substring(lowerUrl.lastIndexOf("/") + 1, lowerUrl.lastIndexOf(".mp3") + 4);
                filename = mTitle + "-" + episodeUrl;
            }
            else if(url.contains(".m4a")){
                episodeUrl = lowerUrl.substring(lowerUrl.lastIndexOf("/") + 1, lowerUrl.lastIndexOf(".m4a") + 4);
                filename = mTitle + "-" + episodeUrl;
            }
            else{
                filename = mTitle + "-" + lowerUrl;
            }

        } else {
            // For a description of attachment; filename="Book One.epub", partial starts at the
            // first quote, and the pattern strips it and everything from the closing quote on,
            // leaving Book One.epub.
            String partial = contentDescription.substring(contentDescription.indexOf("\""));
            // the quotes go, and anything after the closing one
            String replace = "^\"|\".*$";
            filename = partial.replaceAll(replace, "");
        }
        filename = toFileName(filename);

        //set whether this is a textbook or audio book
        String mimetype = libraryItem.getMimetype();
        if(mimetype.contains("epub") || mimetype.contains("pdf")){
            libraryItem.setAudioBook(false);
        }
        else if(mimetype.contains("audio")){
            libraryItem.setAudioBook(true);
        }
        else if(mimetype.contains("podcast")){
            libraryItem.setAudioBook(false);
            libraryItem.setCoverArt(mRemoteArtUrl);
            libraryItem.setRemoteArtUrl(mRemoteArtUrl);
            libraryItem.setEpisode(true);

        }
        // Same directory name and file name as the request destination below, but stored as a
        // relative path.
        libraryItem.setLocalUrl(Environment.DIRECTORY_DOWNLOADS + "/" + filename);
        Uri uri = Uri.parse(url);

        // prevent duplicates
        mDatasource.removeDuplicates(libraryItem);

        // Visibility 0 is passed to the library as given; the big picture uses the remote art URL,
        // which parseArtUrl may have left null.
        Request request = new Request(uri).setDestinationInInternalFilesDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setNotificationVisibility(0)
                .setBigPictureUrl(libraryItem.getRemoteArtUrl()).setTitle(libraryItem.getTitle());

        request.alwaysAttemptResume();
        // The returned reference id is stored on the item so its library entry can be matched to
        // this download.
        long referenceId = mDownloadManager.enqueue(request);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction("Download File Event")
                .setLabel(libraryItem.getTitle() + " - " + libraryItem.getDownloadUrl())
                .build());

        libraryItem.setDownloadManagerReferenceId(referenceId);
        mDatasource.createBookLibraryEntry(libraryItem);
        // Needs an attached fragment, since onDetach nulls mListener.
        mListener.onBookDownloadStarted();
    }

    // keeps the name a single entry inside the downloads directory
    private static String toFileName(String name) {
        String result = name.replace('/', '_').replace('\\', '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    /**
     * Only the first grant result is read, since a single permission is requested. A grant with no
     * parked item shows a toast asking to try again, while a denial or an empty result leaves
     * mPendingLibraryDownload as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length != 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mPendingLibraryDownload != null) {
                    startDownload(mPendingLibraryDownload);
                    // Cleared after starting so a later grant cannot download the same item twice.
                    mPendingLibraryDownload = null;
                }
                else{
                    Toast.makeText(AycApplication.getAppContext(), "Try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
