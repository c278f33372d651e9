/*
 * Hosts the bookstore site in a WebView, infers login state from the URLs of finished pages, and
 * turns WebView downloads into queued downloads plus library entries. onCreateView builds the view
 * and calls setUpWebView, which configures the WebView, registers the JavaScript bridge and loads
 * the app login page. Finished pages send their HTML back through the bridge, and any book
 * selection it reports lands in mTitle, mAuthor and mRemoteArtUrl for a later download to use. A
 * download goes through checkPermissions and may wait in mPendingLibraryDownload for the
 * permission answer. startDownload then names the file, classifies it, enqueues it and records it
 * in the datasource before telling the host activity.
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

public class DiscoverBooksFragment extends FragmentBase
        implements JScriptInterface.SelectionListener, View.OnClickListener {

    private static final String TAG = DiscoverBooksFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so WebView callbacks that arrive
     * after detach check it for null.
     */
    private OnFragmentInteractionListener mListener;
    private String mUserAgentString;
    private ProgressBar mLoadingProgress;
    /**
     * When true, the next finished page clears the back/forward history once and resets the flag.
     */
    private boolean mClearHistoryOnLoad;

    /**
     * Login state inferred from finished page URLs in onPageFinished; it gates the back and
     * forward buttons in onClick and decides which branch sends page HTML to the bridge.
     */
    private boolean mUserLoggedIn;

    private ImageButton mWebviewBack;
    private ImageButton mWebviewFwd;

    /**
     * First page loaded by setUpWebView; the site's own user login page is redirected here.
     */
    String startAddress = "https://www.storefront.example/app_login";

    /**
     * URL of the last finished page; onClick compares it with the password and contact pages.
     */
    private String mCurrentUrl = "";

    private DownloadManager mDownloadManager;
    private Datasource mDatasource = DatasourceSingleton.getInstance().getDatasource();
    private WebView mWebView;
    /**
     * mTitle, mAuthor and mRemoteArtUrl hold the book last reported through onBookSelected; a
     * download uses whatever was set most recently.
     */
    private String mTitle;
    private String mAuthor;
    private String mRemoteArtUrl;
    /**
     * Only one download can wait for the permission answer; a second request made before the
     * answer replaces this one.
     */
    private LibraryItem mPendingLibraryDownload;
    private Tracker mTracker;
    private FrameLayout mErrorPage;
    private Button mRetryButton;

    public DiscoverBooksFragment() {
    }

    public static DiscoverBooksFragment newInstance(String url) {
        DiscoverBooksFragment fragment = new DiscoverBooksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Built once per fragment instance from the application context; startDownload enqueues
        // every request here.
        mDownloadManager = DownloadManagerBuilder.from(AycApplication.getAppContext()).build();
        mTracker = AycApplication.getInstance().getDefaultTracker();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host must implement the listener; attaching to anything else fails at once with a
        // RuntimeException.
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
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must supply each id looked up below. setUpWebView runs last because it needs
        // mWebView and starts the first load, whose callbacks use the progress bar and error page
        // found here.
        View view = inflater.inflate(R.layout.fragment_discover_books, container, false);

        //Get a reference to the main web view
        mWebView = (WebView)view.findViewById(R.id.main_web_view);

        mWebviewBack = (ImageButton)view.findViewById(R.id.btn_webview_back);
        mWebviewFwd = (ImageButton)view.findViewById(R.id.btn_webview_fwd);

        mWebviewBack.setOnClickListener(this);
        mWebviewFwd.setOnClickListener(this);

        mLoadingProgress = (ProgressBar)view.findViewById(R.id.page_progress_bar);

        mErrorPage = (FrameLayout)view.findViewById(R.id.error_page_included);
        // Hide it until it has data.
        mErrorPage.setVisibility(View.INVISIBLE);

        mRetryButton = (Button)view.findViewById(R.id.btn_retry_page);
        mRetryButton.setOnClickListener(this);


        setUpWebView();

        return view;
    }

    public void setUpWebView(){

        if (mWebView != null) {
            WebSettings webViewSettings = mWebView.getSettings();

            webViewSettings.setDomStorageEnabled(true);
            webViewSettings.setJavaScriptEnabled(true);
            webViewSettings.setUseWideViewPort(true);
            // The name HTMLOUT must match the object called by the javascript: URLs in
            // onPageFinished. The fragment is passed as the SelectionListener, so onBookSelected
            // receives what the page script reports.
            mWebView.addJavascriptInterface(new JScriptInterface(this), "HTMLOUT");

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only a page that fails shows the error view, not a failed image or script.
                    if (request.isForMainFrame()) {
                        showErrorView(true);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true keeps the WebView from loading the support mailto link and
                    // opens an email chooser instead. The logout link only notifies the host, then
                    // loads normally through super.
                    if(url.equalsIgnoreCase("mailto:help@storefront.example?subject=Storefront%20App%20Question")){
                        launchEmailIntent();
                        return true;
                    }
                    else {
                        if(url.equalsIgnoreCase("https://www.storefront.example/logout")){
                           if(mListener != null)
                               mListener.onUserNotLoggedIn();
                        }
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // Every navigation hides the WebView behind the progress bar and clears any
                    // earlier error; onPageFinished shows the page again.
                    showLoading(true);
                    showWebView(false);
                    if(mListener != null){
                        mListener.onHideKeyboard();
                    }

                    showErrorView(false);
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // Recorded before any branch, so onClick sees the page that just finished,
                    // including the user login page that is redirected below.
                    mCurrentUrl = url;

                    //Clear the history once when requested
                    if(mClearHistoryOnLoad){
                        mWebView.clearHistory();
                        mClearHistoryOnLoad = false;
                    }

                    // The app login, password and contact pages each count as logged out. They
                    // show the page and tell the host, without sending HTML through the bridge.
                    if(url.equalsIgnoreCase("https://www.storefront.example/app_login")){

                        if(mListener != null){
                            mListener.onUserNotLoggedIn();
                        }

                        mUserLoggedIn = false;
                        showLoading(false);

                        // Showing the WebView is posted to the view's queue, so it runs after this
                        // callback returns rather than inside it.
                        mWebView.post(new Runnable() {
                          @Override
                          public void run() {
                            showWebView(true);
                          }
                        });
                    }
                    else if(url.equalsIgnoreCase("https://www.storefront.example/user/password")){

                        mCurrentUrl = "https://www.storefront.example/user/password";

                        if(mListener != null){
                            mListener.onUserNotLoggedIn();
                        }

                        mUserLoggedIn = false;
                        showLoading(false);

                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                showWebView(true);
                            }
                        });
                    }
                    else if(url.equalsIgnoreCase("https://www.storefront.example/contact")){

                        mCurrentUrl = "https://www.storefront.example/contact";

                        if(mListener != null){
                            mListener.onUserNotLoggedIn();
                        }

                        mUserLoggedIn = false;
                        showLoading(false);

                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                showWebView(true);
                            }
                        });
                    }
                    else if(url.equalsIgnoreCase("https://www.storefront.example/user/login")){

                        //Redirect to the app login page
                        mWebView.loadUrl("https://www.storefront.example/app_login");
                        // The redirect starts a new load, so the page stays hidden until the app
                        // login page finishes.
                        mUserLoggedIn = false;

                    }
                    else {

                        // Any other page is shown, and while logged out, finishing it marks the
                        // user logged in.
                        showLoading(false);

                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                showWebView(true);
                            }
                        });

                        if(!mUserLoggedIn){

                            // Login is only recorded while the fragment is attached, so a page
                            // that finishes after detach leaves mUserLoggedIn false.
                            if(isAdded()){

                                // Example: the landing page reached after sign-in clears the
                                // history, so Back cannot return to the login screens, then the
                                // host is told the user is logged in.
                                if(url.equalsIgnoreCase("https://www.storefront.example/unlimited-audiobooks-and-ebooks")){
                                    //After logging in.
                                    mWebView.clearHistory();

                                    mListener.onUserLoggedIn();
                                    mUserLoggedIn = true;
                                }
                                else if(url.equalsIgnoreCase("https://www.storefront.example/app_login")){
                                    if(mListener != null){
                                        mListener.onUserNotLoggedIn();
                                    }
                                    mUserLoggedIn = false;
                                }
                                else if(url.equalsIgnoreCase("https://www.storefront.example/user/password")){
                                    if(mListener != null){
                                        mListener.onUserNotLoggedIn();
                                    }
                                    mUserLoggedIn = false;
                                }
                                else {
                                    mListener.onUserLoggedIn();
                                    mUserLoggedIn = true;
                                }

                                // Pass the page HTML to the JS interface.
                                String updateUrl = "javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>', document.URL);";
                                // The injected script hands the markup of the whole html element
                                // and the page URL to processHTML on the bridge registered as
                                // HTMLOUT.
                                mWebView.loadUrl(updateUrl.replaceAll("\\n", "<br/>"));
                            }
                        }
                        else {
                            // Pass the page HTML to the JS interface.
                            mWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>', document.URL);");
                        }
                    }
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient());

            String uaString =
                    webViewSettings.getUserAgentString() + " StorefrontAppAndroid";

            // Append our identifiers to the end of the default user agent.
            webViewSettings.setUserAgentString(uaString);

            // Keep the resulting user agent.
            mUserAgentString = webViewSettings.getUserAgentString();

            // This allows mixed content mode in Lollipop devices.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // This handles downloads.
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDesc, String mimetype, long contentLength) {
                    // The download's own metadata comes from this callback. Title and author come
                    // from the latest onBookSelected call, and cover art comes from the url's a=
                    // parameter.
                    LibraryItem libraryItem = new LibraryItem();
                    libraryItem.setDownloadUrl(url);
                    libraryItem.setDownloadUserAgent(userAgent);
                    libraryItem.setDownloadContentDesc(contentDesc);
                    libraryItem.setMimetype(mimetype);
                    libraryItem.setDownloadLength(contentLength);

                    libraryItem.setTitle(DiscoverBooksFragment.this.mTitle);
                    libraryItem.setAuthor(DiscoverBooksFragment.this.mAuthor);
                    libraryItem.setRemoteArtUrl(parseArtUrl(url));

                    // Check the storage permission before downloading.
                    checkPermissions(libraryItem);
                }
            });

            // mCurrentUrl is set before the load, so onClick has a value even before the first
            // page finishes.
            mCurrentUrl = startAddress;
            mWebView.loadUrl(startAddress);
        }
    }

    /**
     * Takes the nine characters after the first "a=" as an id and builds a cover URL on the
     * downloads host in the form <id>/<id>.jpg. Example: for a url ending "?a=123456789&f=1", sInd
     * points just past "a=", endInd is nine further, and the id is "123456789". Without "a=",
     * indexOf gives -1, so sInd is 1 and the check below returns null.
     */
    private String parseArtUrl(String url) {

        int sInd = url.indexOf("a=") + 2;
        int endInd = sInd + 9;

        // A url without "a=" and the nine characters of an id after it has no cover art.
        if (sInd < 2 || endInd > url.length()) {
            return null;
        }
        String id = url.substring(sInd, endInd);
        String jpegUrl = "http://downloads.storefront.example/" + id + "/" + id + ".jpg";

        return jpegUrl;
    }

    /**
     * The progress bar, the WebView and the error page all use GONE when hidden, so they take no
     * layout space then.
     */
    private void showLoading(boolean isLoading){

        if( isLoading ){
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        else {
            mLoadingProgress.setVisibility(View.GONE);
        }
    }


    private void showWebView(boolean showWebView){

        if( showWebView ){
            mWebView.setVisibility(View.VISIBLE);
        }
        else {
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * onCreateView starts the error page INVISIBLE. After that it toggles between VISIBLE for a
     * main-frame error and GONE on each page start or retry.
     */
    private void showErrorView(boolean showError){

        if( showError ){
            mErrorPage.setVisibility(View.VISIBLE);
        }
        else {
            mErrorPage.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_SENDTO with a mailto Uri limits the chooser to email apps; the subject and an empty
     * body go in as extras.
     */
    private void launchEmailIntent(){
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","help@storefront.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Storefront App Question");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Returns false when the WebView has no back history, so the caller can handle Back itself;
     * otherwise it navigates back and returns true.
     */
    public boolean goBack() {
        boolean handled = true;

        if( mWebView.canGoBack() ){
            mWebView.goBack();
            handled = true;
        }
        else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onClick(View view) {

        // Back and forward do nothing while logged out, except on the password and contact pages.
        switch (view.getId()){

            case R.id.btn_webview_fwd:
                if(!mUserLoggedIn && !mCurrentUrl.equalsIgnoreCase("https://www.storefront.example/user/password")
                        && !mCurrentUrl.equalsIgnoreCase("https://www.storefront.example/contact")){
                    return;
                }
                if(mWebviewFwd.isEnabled()){

                    // After stepping, the button is marked selected only if more history remains
                    // in that direction.
                    if( mWebView.canGoForward() ){
                        mWebView.goForward();
                    }

                    if( mWebView.canGoForward() ){
                        mWebviewFwd.setSelected(true);
                    }
                }
                break;

            case R.id.btn_webview_back:
                if(!mUserLoggedIn && !mCurrentUrl.equalsIgnoreCase("https://www.storefront.example/user/password")
                        && !mCurrentUrl.equalsIgnoreCase("https://www.storefront.example/contact")){
                    return;
                }
                if(mWebviewBack.isEnabled()){

                    if( mWebView.canGoBack() ){
                        mWebView.goBack();
                    }

                    if( mWebView.canGoBack() ){
                        mWebviewBack.setSelected(true);
                    }
                }
                break;

            case R.id.btn_retry_page:
                // Retry hides the error view and reloads the current page; onPageStarted then
                // shows the progress bar again.
                showErrorView(false);
                mWebView.reload();
                break;
        }
    }

    /**
     * Reached through JScriptInterface with the page's selected book; the values are kept for the
     * next download.
     */
    @Override
    public void onBookSelected(String title, String author, String remoteArtUrl) {
        this.mTitle = title;
        this.mAuthor = author;
        this.mRemoteArtUrl = remoteArtUrl;
    }

    @Override
    public void onNoSelection() {

    }

    /**
     * Before Android M, storage permission is granted at install, so the download starts at once.
     * From M on, a missing grant parks the item and asks the user.
     */
    private void checkPermissions(LibraryItem libraryItem) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                startDownload(libraryItem);
            }
            else {
                // Resumed in onRequestPermissionsResult once granted.
                mPendingLibraryDownload = libraryItem;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonConstants.PERMISSION_REQUEST_CODE);
            }
        }
        else {
            startDownload(libraryItem);
        }
    }

    private void startDownload(LibraryItem libraryItem) {

        String url = libraryItem.getDownloadUrl();
        String userAgent = libraryItem.getDownloadUserAgent();
        String contentDesc = libraryItem.getDownloadContentDesc();
        long contentLength = libraryItem.getDownloadLength();
        String filename;

        //Build a filename from the URL when the content disposition has no quoted name.
        if(!contentDesc.contains("\"")) {

            // Without a quoted name, the download is treated as a podcast episode. The name is the
            // last path segment of the lowercased url up to and including its extension. Example:
            // ".../show/ep12.mp3?t=1" gives "ep12.mp3", and then "<title>-ep12.mp3" with the
            // selected title in front.
            String urlLower = url.toLowerCase();
            libraryItem.setMimetype("podcast");

            if(url.contains(".mp3")) {

                filename = urlLower.substring(urlLower.lastIndexOf("/")+1, urlLower.lastIndexOf(".mp3")+4);
                filename = mTitle + "-" + filename;

            }
            else if(url.contains(".m4a")) {
                filename = urlLower.substring(urlLower.lastIndexOf("/")+1, urlLower.lastIndexOf(".m4a")+4);
                filename = mTitle + "-" + filename;
            }
            else {
                // With no known extension, the whole lowercased url is used; toFileName then
                // replaces its slashes.
                filename = mTitle + "-" + urlLower;
            }
        }
        else{
            // Example: attachment; filename="Book.epub"; size=1 is cut at the first quote and then
            // trimmed by the regex below to Book.epub.
            filename = contentDesc.substring(contentDesc.indexOf("\""));
            // The quotes go, and anything after the closing one, such as "; size=1".
            filename = filename.replaceAll("^\"|\".*$", "");
        }


        // Slashes become underscores, so the name cannot point into another directory as a path.
        filename = toFileName(filename);

        final String mimetype = libraryItem.getMimetype();

        // Order matters: epub and pdf are checked first, then audio, then podcast. A mimetype
        // matching none leaves the audiobook and episode flags unset. Podcasts take the
        // page-selected art URL in place of the one parseArtUrl derived.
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

        // Environment.DIRECTORY_DOWNLOADS is a relative directory name, so this stored path
        // matches the destination the request uses inside the app's internal files directory.
        libraryItem.setLocalUrl(Environment.DIRECTORY_DOWNLOADS + "/" + filename);
        Uri uri = Uri.parse(url);

        // Earlier entries matching this item are removed before the new entry is created below.
        mDatasource.removeDuplicates(libraryItem);

        Request request = new Request(uri)
                .setDestinationInInternalFilesDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setNotificationVisibility(1)
                .setBigPictureUrl(libraryItem.getRemoteArtUrl())
                .setTitle(libraryItem.getTitle());

        request.alwaysAttemptResume();

        // enqueue returns the download's reference id, which is set on the item before
        // createBookLibraryEntry so the saved entry carries it.
        long referenceId = mDownloadManager.enqueue(request);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction("Download File Event")
                .setLabel(libraryItem.getTitle() + " - " + libraryItem.getDownloadUrl())
                .build());

        libraryItem.setDownloadManagerReferenceId(referenceId);
        mDatasource.createBookLibraryEntry(libraryItem);
        // The host is told only after the download is queued and the library entry exists.
        mListener.onBookDownloadStarted();

    }

    /**
     * Examples: "a/b.mp3" becomes "a_b.mp3", and "", "." and ".." become "_", "_." and "_..", so
     * no name refers to the directory itself or its parent.
     */
    private static String toFileName(String name) {
        String fileName = name.replace('/', '_').replace('\\', '_');
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
            fileName = "_" + fileName;
        }
        return fileName;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array means the request was interrupted, so nothing is started.
        if (permissions.length == 0) {
            return;
        }

        // Only the first result is read, since a single permission is requested. If it is denied,
        // the pending item stays and nothing happens. A grant with no pending item shows a toast
        // asking the user to try again.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED){

            if(null != mPendingLibraryDownload){

                startDownload(mPendingLibraryDownload);
                mPendingLibraryDownload = null;

            }
            else {
                Toast.makeText(AycApplication.getAppContext(), "Try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * onBookDownloadStarted follows each recorded download and onHideKeyboard follows each
         * page start. The two login callbacks follow the URL checks in onPageFinished and the
         * logout link.
         */
        void onBookDownloadStarted();
        void onHideKeyboard();
        void onUserLoggedIn();
        void onUserNotLoggedIn();
    }
}
