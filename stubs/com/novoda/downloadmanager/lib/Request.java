// Stand-in for the download manager library (com.novoda.downloadmanager), which no registry here
// serves: a download request with the setters the app calls.
package com.novoda.downloadmanager.lib;

import android.net.Uri;

/**
 * What to download and where to. The description and big picture url are taken but not shown.
 */
public class Request {

    final Uri mUri;
    String mDir;
    String mName;
    String mTitle;
    int mNotificationVisibility;
    boolean mResume;

    public Request(Uri uri) {
        mUri = uri;
    }

    /**
     * The file goes to {@code <files dir>/<dir>/<name>}.
     */
    public Request setDestinationInInternalFilesDir(String dir, String name) {
        mDir = dir;
        mName = name;
        return this;
    }

    /**
     * 1 shows a progress notification with a Cancel action; anything else shows none.
     */
    public Request setNotificationVisibility(int visibility) {
        mNotificationVisibility = visibility;
        return this;
    }

    public Request setTitle(String title) {
        mTitle = title;
        return this;
    }

    public Request setDescription(String description) {
        return this;
    }

    public Request setBigPictureUrl(String url) {
        return this;
    }

    /**
     * A partial file already at the destination is continued with a range request.
     */
    public Request alwaysAttemptResume() {
        mResume = true;
        return this;
    }
}
