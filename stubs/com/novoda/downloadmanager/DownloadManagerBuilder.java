// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: only the builder calls the app makes, written from its callers.
package com.novoda.downloadmanager;

import android.content.Context;

import com.novoda.downloadmanager.lib.DownloadManager;

/**
 * Builds download managers. Every manager built in the process sees the same downloads.
 */
public class DownloadManagerBuilder {

    private final Context mContext;

    private DownloadManagerBuilder(Context context) {
        mContext = context;
    }

    public static DownloadManagerBuilder from(Context context) {
        return new DownloadManagerBuilder(context);
    }

    public DownloadManager build() {
        return new DownloadManager(mContext);
    }
}
