/*
 * Runs a library screen. A background task loads library items from the datasource, gives episode
 * items their podcast's cover art, and hands the list to the view, which shows a how-to hint when
 * the list is empty. Book items are copied from internal storage to the external storage root
 * behind a progress dialog and then opened through a chooser; an item whose copy already exists
 * opens at once. While the view is resumed, a content observer on the download manager re-queries
 * downloads, removes entries with one status and passes the rest to the view.
 */
package com.sylevik.android.library;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sylevik.android.R;
import com.sylevik.android.application.AycApplication;
import com.sylevik.android.datas.Datasource;
import com.sylevik.android.download.DownloadQueryAsyncTask;
import com.sylevik.android.download.model.DownloadInfo;
import com.sylevik.android.models.LibraryItem;
import com.sylevik.android.podcasts.models.Podcast;
import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.lib.BatchQuery;
import com.novoda.downloadmanager.lib.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the view's presenter contract and the download query callback, so queryDownloads
 * passes itself to DownloadQueryAsyncTask and receives the results in onQueryResult.
 */
public class LibraryFragmentPresenter implements LibraryFragmentContract.Presenter, DownloadQueryAsyncTask.Callback{

    private static String TAG = LibraryFragmentPresenter.class.getSimpleName();
    /**
     * While false, every Log.d call guarded by this flag is skipped.
     */
    private static boolean DEBUG = false;
    /**
     * Held weakly so the presenter does not keep the activity reachable; only FileCopyAsync reads
     * it, as the progress dialog's context.
     */
    private WeakReference<AppCompatActivity> mWeakActivity;
    private LibraryFragmentContract.View mLibraryView;

    private Datasource mDatasource;
    private GetLibraryItemsTask mGetLibraryItemsTask;

    /**
     * Bound to the main looper, so observer callbacks, and the download queries they start, run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadManager mDownloadManager;
    /**
     * Starts as BatchQuery.ALL and is replaced by a status-filtered query on each queryDownloads
     * call.
     */
    private BatchQuery query = BatchQuery.ALL;
    /**
     * The same list instance is cleared and refilled for each query result and then passed to the
     * view, so the view always receives this one object.
     */
    List<DownloadInfo> mDownloadInfoToSend = new ArrayList<>();

    /**
     * Read in FileCopyAsync.onPostExecute; when true, a toast tells the user to enable uploads in
     * the reader app.
     */
    private boolean mShareFailed;

    /**
     * Fires for any change under the batches URI or its descendants, because registration passes
     * true, and each change triggers a fresh download query.
     */
    private final ContentObserver updateSelf = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            if(DEBUG){
                Log.d(TAG, "onChange() called with: " + "selfChange = [" + selfChange + "]");
            }
            queryDownloads();
        }
    };

    /**
     * Binds the view to this presenter through setPresenter. The download manager is built from
     * the application context rather than from the activity.
     */
    public LibraryFragmentPresenter(NewLibraryActivity activity,
                                    LibraryFragmentContract.View libraryView,
                                    Datasource datasource) {

        mWeakActivity = new WeakReference<AppCompatActivity>(activity);
        mLibraryView = libraryView;
        mLibraryView.setPresenter(this);
        mDatasource = datasource;
        mDownloadManager = DownloadManagerBuilder.from(AycApplication.getAppContext()).build();
    }

    /**
     * A count above zero hides the hint, and zero or a negative count shows it. Example: 3 items
     * hides it. Nothing happens while the view is inactive.
     */
    private void updateHowTo(int count){
        if (mLibraryView.isActive()) {
            if (count > 0) {
                mLibraryView.hideHowTo();
            } else {
                mLibraryView.showHowTo();
            }
        }
    }



    @Override
    public void onViewCreated() {
        if (DEBUG) Log.d(TAG, "onViewCreated() called with: " + "");
        // The list view is set up before the load task starts, and the task delivers its items
        // later, in onPostExecute.
        if (mLibraryView.isActive()) {
            mLibraryView.setupListView();
            mGetLibraryItemsTask = new GetLibraryItemsTask();
            mGetLibraryItemsTask.execute();
        }
        // The download observer is registered in onViewResumed, which follows, and unregistered
        // in onViewPaused.
    }

    @Override
    public void onViewPaused() {
        // Pairs with the registration in onViewResumed; without it, download changes would keep
        // starting queries while the view is paused.
        AycApplication.getAppContext().getContentResolver().unregisterContentObserver(updateSelf);
    }

    @Override
    public void onViewResumed() {
        AycApplication.getAppContext().getContentResolver().registerContentObserver(
                mDownloadManager.getBatchesUri(), true, updateSelf);
    }

    @Override
    public void onDiscoverButtonClicked() {
        if (DEBUG) Log.d(TAG, "onDiscoverButtonClicked() called with: " + "");
    }

    @Override
    public void onEnterEditMode(boolean editModeOn) {
        if (DEBUG) Log.d(TAG, "onEnterEditMode() called with: " + "");
        if(mLibraryView.isActive()){
            mLibraryView.enterEditMode(editModeOn);
        }
    }

    @Override
    public void removeItemClicked(LibraryItem item, int position, View v) {
        if (mLibraryView.isActive()) {
            mLibraryView.removeItem(item);
        }
    }

    @Override
    public void libraryItemClicked(LibraryItem item, int position, View v) {
        // Unlike the other view calls here, this one is not guarded by isActive.
        mLibraryView.setPlayingStatus(item);
    }

    @Override
    public void pdfItemClicked(LibraryItem item) {
        // An existing copy under the external storage root means the item was copied before, so a
        // chooser intent is built straight away. Otherwise FileCopyAsync copies the file first and
        // then opens it.
        if(checkItemOpenedBefore(item)) {
            File f = new File(AycApplication.getInternalStorageDirectory()+"/"+item.getLocalUrl());
            File pdfFolder = Environment.getExternalStorageDirectory();
            if(pdfFolder.exists()){
            }
            File book = new File(pdfFolder,"/"+item.getLocalUrl());
            String openMessage = "Open pdf with";
            String dataType = "application/pdf";
            Uri bookUri = Uri.fromFile(book);
            Intent openBookIntent = new Intent(Intent.ACTION_VIEW,bookUri);
            openBookIntent.setDataAndType(bookUri, dataType);
            openBookIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            if(mLibraryView.isActive()){
                mLibraryView.startActivity(Intent.createChooser(openBookIntent, openMessage));
            }
        }else{
            new FileCopyAsync().execute(item);
        }
    }

    @Override
    public void ebookItemClicked(LibraryItem item) {

        // An existing copy opens the reader through onItemAlreadyShared instead of a chooser.
        if (checkItemOpenedBefore(item)) {
            onItemAlreadyShared();
        } else {
            new FileCopyAsync().execute(item);
        }
    }

    @Override
    public void exportEbookItem(LibraryItem item) {
        // Always copies again; FileOutputStream truncates any earlier copy before writing.
        new FileCopyAsync().execute(item);
    }

    /**
     * onPreExecute shows a non-cancelable spinner on the UI thread. doInBackground copies the file
     * and starts the viewer. onPostExecute dismisses the dialog and reports failures through the
     * opening flag, which is set in the background.
     */
    public class FileCopyAsync extends AsyncTask<LibraryItem, Integer, Long> {
        ProgressDialog mProgressDialog;
        /**
         * Minimum time in milliseconds the dialog stays visible.
         */
        long minimumProgressTime = 1000;
        /**
         * Set to true just before the copy and cleared only when the copy succeeds, so
         * onPostExecute reads true as a failed copy.
         */
        boolean opening;
        LibraryItem item;
        String openMessage;
        String dataType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(mWeakActivity.get());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage("Opening...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // On API 21 and above, create() is called before show().
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mProgressDialog.create();
            }
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (mShareFailed){
                Toast.makeText(AycApplication.getAppContext(),"You must enable pdf uploads in the Google Play Books app.", Toast.LENGTH_LONG).show();
            }
            // Still true here only when the copy threw an IOException.
            if (opening) {
                Toast.makeText(AycApplication.getAppContext(), "The file could not be opened.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);


        }

        @Override
        protected Long doInBackground(LibraryItem... params) {

            // Each execute call in this class passes exactly one item.
            if(params.length > 0) item = params[0];
            long startTime = System.currentTimeMillis();
            // Example: a start time of 5000 gives an endtime of 6000.
            long endtime = startTime + minimumProgressTime;
            // A ".pdf" anywhere in the local URL picks the PDF MIME type. Example: "books/a.pdf"
            // gives application/pdf, and "books/a.epub" gives application/epub+zip.
            if(item.getLocalUrl().contains(".pdf")){
                openMessage = "Open pdf with";
                dataType = "application/pdf";
            }else{
                openMessage = "Open e-book with";
                dataType = "application/epub+zip";
            }
            // The copy keeps the same relative path under the external storage root, and that is
            // the path checkItemOpenedBefore later tests for.
            File f = new File(AycApplication.getInternalStorageDirectory()+"/"+item.getLocalUrl());
            File book = null;
            File pdfFolder = Environment.getExternalStorageDirectory();
            if(pdfFolder.exists()){
            }
            book = new File(pdfFolder,"/"+item.getLocalUrl());
            opening = true;
            FileChannel outputChannel = null;
            FileChannel inputChannel = null;
            try {

                outputChannel = new FileOutputStream(book).getChannel();
                inputChannel = new FileInputStream(f).getChannel();
                // Copies inputChannel.size() bytes, starting at position 0, in a single transferTo
                // call.
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                inputChannel.close();
                outputChannel.close();

                // opening is cleared only after both channels have closed. After an IOException it
                // stays true: it adds the 200 ms wait below, and nothing is opened.
                opening = false;
            } catch (IOException e) {
                if (DEBUG) Log.d(TAG, "file copy exception " + e);
                e.printStackTrace();
                // No partial copy stays behind, or checkItemOpenedBefore would open it next time.
                book.delete();
            }

            if(opening){
                try {
                    TimeUnit.MILLISECONDS.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            //regardless of whether the libraryItem is opening or not wait until minimum time is met
            //to prevent any jumping around.
            if(System.currentTimeMillis() < endtime){
                try {
                    // Sleeps for the full minimum, not the remainder. Example: a copy that took
                    // 300 ms waits another 1000 ms, about 1300 ms in all; a copy that took over
                    // 1000 ms skips this wait.
                    TimeUnit.MILLISECONDS.sleep(minimumProgressTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A failed copy opens nothing; onPostExecute tells the user.
            if (opening) {
                return null;
            }

            // For PDFs the chooser lists every app that handles application/pdf.
            if(item.getLocalUrl().contains(".pdf")){
                Uri bookUri = Uri.fromFile(book);
                Intent openBookIntent = new Intent(Intent.ACTION_VIEW,bookUri);
                openBookIntent.setDataAndType(bookUri, dataType);
                openBookIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                if(mLibraryView.isActive()){
                    mLibraryView.startActivity(Intent.createChooser(openBookIntent, openMessage));
                }
            }else{

                Uri bookUri = Uri.fromFile(book);
                Intent openBookIntent = new Intent(Intent.ACTION_VIEW,bookUri);
                String[] packages = {"com.google.android.apps.books"};
                openBookIntent.setDataAndType(bookUri, dataType);
                openBookIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                PackageManager manager = AycApplication.getAppContext().getPackageManager();
                manager.queryIntentActivities(openBookIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // setPackage limits the chooser to activities in that one package.
                openBookIntent.setPackage(packages[0]);
                if(mLibraryView.isActive()){
                    mLibraryView.startActivity(Intent.createChooser(openBookIntent,openMessage));
                }
            }

            return null;
        }




    }

    /**
     * Returns true only when the external storage root exists and the copied file is present
     * there. The copy's existence serves as the record that the item was opened before.
     */
    public boolean checkItemOpenedBefore(LibraryItem libraryItem) {
        File pdfFolder = Environment.getExternalStorageDirectory();
        if (pdfFolder.exists()) {
            File book = new File(pdfFolder, "/" + libraryItem.getLocalUrl());
            return book.exists();
        }else{
            return false;
        }
    }

    @Override
    public void onItemAlreadyShared(){
        if (mLibraryView.isActive()) {
            mLibraryView.openPlayReader();
        }
    }

    /**
     * A new task is created for each refresh, because an AsyncTask instance can execute only once.
     */
    @Override
    public void refreshList(){
        mGetLibraryItemsTask = new GetLibraryItemsTask();
        mGetLibraryItemsTask.execute();
    }

    @Override
    public void onLibraryCount(int count) {



    }




    /**
     * Builds the list in the background, then updates the view and broadcasts on the UI thread in
     * onPostExecute.
     */
    private class GetLibraryItemsTask extends AsyncTask<Object, Void, Void> {
        ArrayList<LibraryItem> libItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Object... params) {
            // When "library_table" has no data, libItems stays the empty starting list, so
            // onPostExecute clears the rows and shows the how-to.
            if (mDatasource.hasData("library_table")) {
                // The datasource receives the list and returns the list to use, which may be null;
                // the next line and onPostExecute both check for null.
                libItems = mDatasource.getLibraryItems(libItems);
                if (libItems != null && !libItems.isEmpty()) {
                    for (LibraryItem item: libItems) {
                        // Only episodes are given cover art, taken from the podcast with the same
                        // feed URL; when no podcast matches, the item's art is left unchanged.
                        if (item.isEpisode()) {
                            String feedUrl = item.getFeedUrl();
                            Podcast podcast = mDatasource.getPodcastsByFeedUrl(feedUrl);
                            if (podcast!=null) {
                                item.setRemoteArtUrl(podcast.getCoverArtUrl());
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null list shows the how-to. Any other list, an empty one too (its rows go),
            // updates the view only while it is active.
            if (libItems != null) {
                if (mLibraryView.isActive()) {
                    mLibraryView.setLibraryItems(libItems);
                    updateHowTo(libItems.size());
                }
            } else {
                updateHowTo(0);
            }
            // Sent after every load, whatever its result, with the action string taken from the
            // get_playing_id resource.
            LocalBroadcastManager.getInstance(AycApplication.getAppContext()).
                    sendBroadcast(new Intent(AycApplication.getAppContext().
                            getString(R.string.get_playing_id)));
        }
    }

    /**
     * Only checks the view for null, not for isActive.
     */
    public void getLibraryCount() {
        if (mLibraryView != null) {
            mLibraryView.getLibraryListCount();

        }
    }

    //downloading librarys
    @Override
    public void queryDownloads(){
        // A new filtered query is built for each call and run on a new DownloadQueryAsyncTask,
        // which calls back onQueryResult.
        query = new BatchQuery.Builder().withStatusFilter(27).build();
        DownloadQueryAsyncTask.newInstance(mDownloadManager, this).execute(query);
    }

    @Override
    public void onQueryResult(List<DownloadInfo> downloadInfos) {
        if(DEBUG){
            Log.d(TAG, "onQueryResult() called with: " + "downloadInfos = [" + downloadInfos + "]");
        }
        // Copies every result first, then removes the entries with status 16 while also deleting
        // them from the download manager. The loop runs over downloadInfos, not over the list it
        // modifies, so the removals cannot disturb the iteration.
        mDownloadInfoToSend.clear();
        mDownloadInfoToSend.addAll(downloadInfos);
        for (DownloadInfo download:downloadInfos
                ) {
            int status = download.getStatus();
            switch (status){
                case 16:
                    mDownloadManager.removeDownloads(download.getId());
                    mDownloadInfoToSend.remove(download);
                    break;
            }
        }

        // The view receives the shared list, not a copy of it.
        if (mLibraryView.isActive()){
            mLibraryView.updateDownloadingItems(mDownloadInfoToSend);
        }
    }

}
