// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: the modules the application provides (only the two notification customisers).
package com.novoda.downloadmanager.lib;

import android.content.Context;

import com.novoda.downloadmanager.notifications.CancelledNotificationCustomiser;
import com.novoda.downloadmanager.notifications.FailedNotificationCustomiser;

/**
 * The customisers the manager calls for cancelled and failed downloads. The manager asks the
 * application, which implements {@link Provider}, for them each time.
 */
public class DownloadManagerModules {

    final CancelledNotificationCustomiser mCancelledCustomiser;
    final FailedNotificationCustomiser mFailedCustomiser;

    private DownloadManagerModules(CancelledNotificationCustomiser cancelled, FailedNotificationCustomiser failed) {
        mCancelledCustomiser = cancelled;
        mFailedCustomiser = failed;
    }

    public interface Provider {
        DownloadManagerModules provideDownloadManagerModules();
    }

    public static class Builder {

        private CancelledNotificationCustomiser mCancelledCustomiser;
        private FailedNotificationCustomiser mFailedCustomiser;

        public static Builder from(Context context) {
            return new Builder();
        }

        public Builder withCancelledNotificationCustomiser(CancelledNotificationCustomiser customiser) {
            mCancelledCustomiser = customiser;
            return this;
        }

        public Builder withFailedNotificationCustomiser(FailedNotificationCustomiser customiser) {
            mFailedCustomiser = customiser;
            return this;
        }

        public DownloadManagerModules build() {
            return new DownloadManagerModules(mCancelledCustomiser, mFailedCustomiser);
        }
    }
}
