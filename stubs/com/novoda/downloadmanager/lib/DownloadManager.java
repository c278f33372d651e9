// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: real HTTP downloads with only the query, content-URI and notification behaviour the app
// uses, written from its callers.
package com.novoda.downloadmanager.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.novoda.downloadmanager.Authority;
import com.novoda.downloadmanager.Download;
import com.novoda.downloadmanager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every manager built in the process shares one table of downloads. Each download is an HTTP GET
 * on its own thread into {@code <files dir>/<dir>/<name>}. Each change of status, and progress at
 * most four times a second, is published on the main thread: the batches URI is notified and, for
 * notification visibility 1, the download's notification is updated. The notification's Cancel
 * action is a broadcast to a receiver registered here at runtime. Failed and cancelled downloads
 * go to the customisers of the modules the application provides.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int STATUS_PENDING = 1;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_SUCCESSFUL = 8;
    private static final int STATUS_FAILED = 16;

    private static final String ACTION_CANCEL = "com.novoda.downloadmanager.action.CANCEL";
    private static final String EXTRA_ID = "id";
    private static final String CHANNEL_ID = "downloads";
    private static final String PREF_NEXT_ID = "next_id";
    private static final String[] COLUMNS = {"_id", "batch_title", "batch_status",
            "batch_total_bytes", "batch_current_bytes", "extra_data"};
    private static final Uri BATCHES_URI = Uri.parse("content://" + Authority.AUTHORITY + "/batches");

    /**
     * The downloads by id, shared by every manager; also the lock for the context and handler.
     */
    private static final Map<Long, Batch> sBatches = new LinkedHashMap<>();
    private static Context sContext;
    private static Handler sHandler;

    private static final BroadcastReceiver sCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancel(intent.getLongExtra(EXTRA_ID, -1));
        }
    };

    /**
     * A new application context (a new process, or a new test) starts an empty table. Ids are
     * kept in preferences, so they never repeat the reference ids of earlier library rows.
     */
    public DownloadManager(Context context) {
        Context app = context.getApplicationContext();
        synchronized (sBatches) {
            if (sContext != app) {
                sContext = app;
                sHandler = new Handler(Looper.getMainLooper());
                sBatches.clear();
                IntentFilter filter = new IntentFilter(ACTION_CANCEL);
                if (Build.VERSION.SDK_INT >= 33) {
                    app.registerReceiver(sCancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    app.registerReceiver(sCancelReceiver, filter);
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            app.getString(R.string.dl__downloading), NotificationManager.IMPORTANCE_LOW));
                }
            }
        }
    }

    /**
     * Starts the download on a background thread and returns its id at once.
     */
    public long enqueue(Request request) {
        Batch batch;
        synchronized (sBatches) {
            SharedPreferences prefs = sContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            long id = prefs.getLong(PREF_NEXT_ID, 1);
            prefs.edit().putLong(PREF_NEXT_ID, id + 1).apply();
            batch = new Batch(id, request,
                    new File(new File(sContext.getFilesDir(), request.mDir), request.mName));
            sBatches.put(id, batch);
        }
        publish(batch);
        new Thread(batch, TAG + "-" + batch.mId).start();
        return batch.mId;
    }

    /**
     * @return a cursor with the columns the app reads, one row per download whose status has a
     * bit in the query's filter.
     */
    public Cursor query(BatchQuery query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (sBatches) {
            for (Batch batch : sBatches.values()) {
                if ((batch.mStatus & query.mStatusFilter) != 0) {
                    cursor.addRow(new Object[]{batch.mId, batch.mRequest.mTitle, batch.mStatus,
                            batch.mTotal, batch.mCurrent, null});
                }
            }
        }
        return cursor;
    }

    public Uri getBatchesUri() {
        return BATCHES_URI;
    }

    /**
     * Stops the downloads, forgets them, deletes their files and removes their notifications.
     */
    public void removeDownloads(long... ids) {
        for (long id : ids) {
            Batch batch;
            synchronized (sBatches) {
                batch = sBatches.remove(id);
            }
            if (batch != null) {
                batch.mStopped = true;
                batch.mFile.delete();
                notificationManager().cancel(TAG, (int) id);
            }
        }
        sContext.getContentResolver().notifyChange(BATCHES_URI, null);
    }

    /**
     * The Cancel action: removes the download, hands the cancelled notification to the
     * application's customiser, then shows it.
     */
    private static void cancel(long id) {
        Batch batch;
        synchronized (sBatches) {
            batch = sBatches.get(id);
        }
        if (batch == null) {
            return;
        }
        new DownloadManager(sContext).removeDownloads(id);
        NotificationCompat.Builder builder = notification(batch, R.string.dl__download_cancelled);
        modules().mCancelledCustomiser.customiseCancelled(new Download(id), builder);
        notificationManager().notify(TAG, (int) id, builder.build());
    }

    /**
     * Posts the batch's current status to the main thread. Nothing is published for a download
     * that has been removed by then.
     */
    private static void publish(final Batch batch) {
        final int status = batch.mStatus;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sBatches) {
                    if (sBatches.get(batch.mId) != batch) {
                        return;
                    }
                }
                boolean visible = batch.mRequest.mNotificationVisibility == 1;
                if (status == STATUS_FAILED) {
                    NotificationCompat.Builder builder = notification(batch, R.string.dl__download_unsuccessful);
                    modules().mFailedCustomiser.customiseFailed(new Download(batch.mId), builder);
                    if (visible) {
                        notificationManager().notify(TAG, (int) batch.mId, builder.build());
                    }
                } else if (visible) {
                    notificationManager().notify(TAG, (int) batch.mId, notification(batch,
                            status == STATUS_SUCCESSFUL ? R.string.dl__download_complete : 0).build());
                }
                sContext.getContentResolver().notifyChange(BATCHES_URI, null);
            }
        });
    }

    /**
     * @param textId the text of a finished download, or 0 for a progress notification with a
     *               Cancel action.
     */
    private static NotificationCompat.Builder notification(Batch batch, int textId) {
        String title = batch.mRequest.mTitle != null
                ? batch.mRequest.mTitle : sContext.getString(R.string.dl__title_unknown);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(sContext, CHANNEL_ID)
                .setContentTitle(title);
        if (textId != 0) {
            return builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText(sContext.getString(textId))
                    .setAutoCancel(true);
        }
        int percent = batch.mTotal > 0 ? (int) (100 * batch.mCurrent / batch.mTotal) : 0;
        Intent cancel = new Intent(ACTION_CANCEL).setPackage(sContext.getPackageName())
                .putExtra(EXTRA_ID, batch.mId);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setContentText(sContext.getString(R.string.dl__downloading))
                .setContentInfo(sContext.getString(R.string.dl__download_percent, percent))
                .setProgress(100, percent, batch.mTotal <= 0)
                .addAction(R.drawable.dl__ic_action_cancel, sContext.getString(R.string.dl__cancel),
                        PendingIntent.getBroadcast(sContext, (int) batch.mId, cancel,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The application implements the provider; its modules are asked for each time.
     */
    private static DownloadManagerModules modules() {
        return ((DownloadManagerModules.Provider) sContext).provideDownloadManagerModules();
    }

    /**
     * One download and the thread body that fetches it.
     */
    private static class Batch implements Runnable {

        final long mId;
        final Request mRequest;
        final File mFile;
        volatile int mStatus = STATUS_PENDING;
        volatile long mTotal = -1;
        volatile long mCurrent;
        volatile boolean mStopped;

        Batch(long id, Request request, File file) {
            mId = id;
            mRequest = request;
            mFile = file;
        }

        /**
         * A partial file is continued with a range request when the request asks to resume; a
         * server that answers 200 instead of 206 sends the whole file again.
         */
        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                mFile.getParentFile().mkdirs();
                long start = mRequest.mResume ? mFile.length() : 0;
                connection = (HttpURLConnection) new URL(mRequest.mUri.toString()).openConnection();
                if (start > 0) {
                    connection.setRequestProperty("Range", "bytes=" + start + "-");
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    start = 0;
                }
                int length = connection.getContentLength();
                mTotal = length < 0 ? -1 : start + length;
                mCurrent = start;
                mStatus = STATUS_RUNNING;
                publish(this);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(mFile, start > 0);
                try {
                    byte[] buffer = new byte[8192];
                    long published = System.currentTimeMillis();
                    int n;
                    while (!mStopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        mCurrent += n;
                        if (System.currentTimeMillis() - published >= 250) {
                            published = System.currentTimeMillis();
                            publish(this);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                mTotal = mCurrent;
                mStatus = STATUS_SUCCESSFUL;
            } catch (IOException e) {
                if (DEBUG) Log.d(TAG, "download " + mId + " failed", e);
                mStatus = STATUS_FAILED;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (mStopped) {
                mFile.delete();
            } else {
                publish(this);
            }
        }
    }
}
