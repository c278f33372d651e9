// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: called when a download fails (HTTP or I/O error).
package com.novoda.downloadmanager.notifications;

import android.support.v4.app.NotificationCompat;

import com.novoda.downloadmanager.Download;

public interface FailedNotificationCustomiser {

    void customiseFailed(Download download, NotificationCompat.Builder notificationBuilder);
}
