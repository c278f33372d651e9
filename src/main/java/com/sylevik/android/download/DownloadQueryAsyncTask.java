/*
 * Loads download batch rows off the main thread and hands them to a caller as DownloadInfo
 * objects. doInBackground runs the first BatchQuery through the DownloadManager, copies each
 * cursor row into a list and closes the cursor; onPostExecute then gives the list to the Callback
 * on the main thread.
 */
package com.sylevik.android.download;

import android.database.Cursor;
import android.os.AsyncTask;

import com.sylevik.android.download.model.DownloadInfo;
import com.novoda.downloadmanager.lib.BatchQuery;
import com.novoda.downloadmanager.lib.DownloadManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadQueryAsyncTask extends AsyncTask <BatchQuery, Void, List<DownloadInfo>> {

    private final DownloadManager downloadManager;
    /**
     * Held weakly so a pending query does not keep the callback, such as a view, from being
     * collected. If the callback has been collected by the time onPostExecute runs, the result is
     * dropped.
     */
    private final WeakReference<Callback> weakCallback;

    public static DownloadQueryAsyncTask newInstance(DownloadManager downloadManager, Callback callback) {
        return new DownloadQueryAsyncTask(downloadManager, new WeakReference<>(callback));
    }

    DownloadQueryAsyncTask(DownloadManager downloadManager, WeakReference<Callback> weakCallback) {
        this.downloadManager = downloadManager;
        this.weakCallback = weakCallback;
    }

    @Override
    protected List<DownloadInfo> doInBackground(BatchQuery... params) {
        // Only params[0] is used, so executing with no query throws
        // ArrayIndexOutOfBoundsException.
        Cursor cursor = downloadManager.query(params[0]);

        List<DownloadInfo> downloadInfos = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent; the
                // finally block still closes the cursor.
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("batch_title"));
                int status = cursor.getInt(cursor.getColumnIndexOrThrow("batch_status"));
                long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("batch_total_bytes"));
                long currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("batch_current_bytes"));
                String extraData = cursor.getString(cursor.getColumnIndexOrThrow("extra_data"));
                downloadInfos.add(new DownloadInfo(id, title, status, totalBytes, currentBytes, extraData));
            }
        } finally {
            cursor.close();
        }
        return downloadInfos;
    }

    @Override
    protected void onPostExecute(List<DownloadInfo> downloadInfos) {
        super.onPostExecute(downloadInfos);

        Callback callback = weakCallback.get();
        if (callback != null) {
            callback.onQueryResult(downloadInfos);
        }
    }

    public interface Callback{
        void onQueryResult(List<DownloadInfo> downloadInfos);
    }

}
