/*
 * Builds the Settings screen's display strings and pushes them to the view given at construction,
 * registering itself as that view's presenter. Each get method formats its text and calls the
 * view's setter only while isActive is true. Storage figures come from scanning the Download and
 * Podcasts folders under the app's files directory.
 */
package com.sylevik.android.settings;

import android.util.Log;

import com.sylevik.android.application.AycApplication;
import com.sylevik.android.util.DisplayStrings;

import java.io.File;

/**
 * Presenter for Settings menu entry.
 *
 */
public class SettingsPresenter implements SettingsContract.Presenter {

    private static String TAG = SettingsPresenter.class.getSimpleName();
    private static boolean DEBUG = false;

    private SettingsContract.View mSettingsView;


    public SettingsPresenter(SettingsContract.View settingsView) {

        this.mSettingsView = settingsView;
        // The view holds this presenter as soon as construction ends.
        mSettingsView.setPresenter(this);

    }

    @Override
    public void getVersionInfo() {
        if (DEBUG) Log.d(TAG, "getVersionInfo() called");

        String formattedText = String.format("Version %s", "1.6");

        if (mSettingsView.isActive()) {
            mSettingsView.setVersionInfo(formattedText);
        }

    }

    @Override
    public void getUsageStats() {
        if (DEBUG) Log.d(TAG, "getUsageStats() called");

        int daysUsing = 30;
        int listeningSessions = 4;
        String formattedText = String.format(DisplayStrings.USAGE_STATS_TEXT, daysUsing, listeningSessions);

        if (mSettingsView.isActive()) {
            mSettingsView.setUsageStats(formattedText);
        }

    }

    @Override
    public void getRetrievedStats() {
        if (DEBUG) Log.d(TAG, "getRetrievedStats() called");

        long mb_used = 0;
        int books_downloaded = 0;

        // Free space on the files directory's volume, in whole megabytes by integer division.
        long available_space = AycApplication.getAppContext().getFilesDir().getFreeSpace() / (1024 * 1024);

        File dl_dir = new File(AycApplication.getInstance().getFilesDir().getAbsolutePath() + "/Download/");
        File dl_pod = new File(AycApplication.getInstance().getFilesDir().getAbsolutePath() + "/Podcasts/");


        // list returns null when the folder does not exist or cannot be read, so such a folder
        // adds nothing.
        String[] dlBooks = dl_dir.list();
        if (dlBooks != null) {
            for (String file : dlBooks) {
                File f = new File(dl_dir.getAbsolutePath() + "/" + file);

                // Each entry in Download counts as one book; entries in Podcasts only add to the
                // size.
                books_downloaded++;
                // Bytes are summed and the total turned into whole MB below, so three 900 KB files
                // add up to 2 MB.
                mb_used += f.length();
            }
        }

        String[] dlPodcasts = dl_pod.list();
        if (dlPodcasts!= null) {
            for(String file : dlPodcasts) {
                File f = new File(dl_pod.getAbsolutePath() + "/" + file);

                mb_used += f.length();
            }
        }

        // mb_used holds bytes until here; dividing by 1,048,576 truncates, so 3,500,000 bytes
        // shows as 3 MB.
        String formattedText = String.format(DisplayStrings.USAGE_MB_USED_TEXT, mb_used / (1024 * 1024), available_space);
        String retrievedText = String.format(DisplayStrings.USAGE_BOOKS_RETRIEVED_TEXT, books_downloaded);

        // Both strings are sent in the same active check, so the MB-used and retrieved views
        // update together.
        if (mSettingsView.isActive()) {
            mSettingsView.setMBusedStats(formattedText);
            mSettingsView.setRetrievedStats(retrievedText);
        }

    }

    @Override
    public void getMbUsedStats() {
        if (DEBUG) Log.d(TAG, "getMbUsedStats() called");

    }

}
