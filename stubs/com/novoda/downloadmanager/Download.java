// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: the download handed to the notification customisers.
package com.novoda.downloadmanager;

/**
 * A download as the notification customisers see it: only its id.
 */
public class Download {

    private final long mId;

    public Download(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
