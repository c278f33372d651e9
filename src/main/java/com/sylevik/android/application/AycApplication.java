/*
 * At startup the application starts Crashlytics through Fabric and stores itself and its
 * application context in static fields. getInstance, getAppContext and getInternalStorageDirectory
 * depend on onCreate having run first. It lazily builds one analytics tracker on first request. It
 * also supplies the download manager's modules, whose cancelled and failed notification hooks both
 * go to downloadCancelled. That method deletes the download, removes its row from the shared
 * Datasource and broadcasts a library refresh.
 */
package com.sylevik.android.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sylevik.android.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.novoda.downloadmanager.Download;
import com.novoda.downloadmanager.DownloadManagerBuilder;
import com.novoda.downloadmanager.lib.DownloadManagerModules;
import com.novoda.downloadmanager.notifications.CancelledNotificationCustomiser;
import com.novoda.downloadmanager.notifications.FailedNotificationCustomiser;

import io.fabric.sdk.android.Fabric;

public class AycApplication extends Application implements DownloadManagerModules.Provider {

    private Tracker mTracker;

    private static AycApplication mInstance;
    private static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        mInstance = this;
        // This must run before anything reads getAppContext. DatasourceSingleton builds its
        // Datasource from this context, so the order of startup matters.
        setAppContext(getApplicationContext());
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so concurrent first calls cannot build two trackers. Every
        // later call returns the same instance.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public static AycApplication getInstance() {
        return mInstance;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public void setAppContext(Context appContext) {
        AycApplication.mAppContext = appContext;
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().toString();
    }

    public static String getInternalStorageDirectory() {
        // Before onCreate has stored the context, getAppContext returns null and this line throws
        // a NullPointerException.
        return getAppContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Builds the download manager modules. Cancelled and failed downloads are cleaned up.
     *
     * @return <code>DownloadManagerModules</code> - a pre-configured group of modules.
     */
    @Override
    public DownloadManagerModules provideDownloadManagerModules() {
        return DownloadManagerModules.Builder.from(this)
                .withCancelledNotificationCustomiser(new CancelledNotificationCustomiser() {
                    @Override
                    public void customiseCancelled(Download download, NotificationCompat.Builder notificationBuilder) {
                        downloadCancelled(download);
                    }
                })

                .withFailedNotificationCustomiser(new FailedNotificationCustomiser() {
                    @Override
                    public void customiseFailed(Download download, NotificationCompat.Builder notificationBuilder) {
                        // A failed download takes the same path as a cancelled one, so a failure
                        // also deletes the download and its stored record. The notification
                        // builder is left unchanged.
                        downloadCancelled(download);
                    }
                })
                .build();
    }

    private void downloadCancelled(Download download){
        // A new download manager is built to remove the download by its id. The same id then finds
        // the matching Datasource row, and the broadcast lets library lists reload.
        DownloadManagerBuilder dms = DownloadManagerBuilder.from(this);
        dms.build().removeDownloads(download.getId());
        DatasourceSingleton.getInstance().getDatasource().removeCanceledDownloadByDownloadId(download.getId());

        //Notify listeners that the library list has changed
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.broadcast_refresh_library_list)));
    }
}
