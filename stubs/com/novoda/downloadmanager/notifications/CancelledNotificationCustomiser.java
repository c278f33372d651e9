// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: called when a download is cancelled from its notification.
package com.novoda.downloadmanager.notifications;

import android.support.v4.app.NotificationCompat;

import com.novoda.downloadmanager.Download;

public interface CancelledNotificationCustomiser {

    void customiseCancelled(Download download, NotificationCompat.Builder notificationBuilder);
}
