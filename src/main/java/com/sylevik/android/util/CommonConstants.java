/*
 * Gathers app-wide constants: web page addresses, screen names for tracking, preference and task
 * keys, intent action strings, a notification id, playback speed labels, download folder paths and
 * event names. Almost everything is a fixed literal. LOCAL_URL_PREFIX is the exception, because it
 * is filled from AycApplication when the class is first initialized. Several fields are public
 * static without final, so any caller can reassign them at runtime.
 */
package com.sylevik.android.util;

import android.graphics.Bitmap;

import com.sylevik.android.application.AycApplication;
import com.sylevik.android.notification.NotificationService;

public class CommonConstants {

    /**
     * These web addresses all share one host, so moving to another host means editing each of
     * them.
     */
    public static final String URL_WEB_LOGIN = "https://www.reader-service.example/user/login";
    public static final String URL_CONTACT_US = "https://www.reader-service.example/contact";
    public static final String URL_APP_LOGIN = "https://www.reader-service.example/app_login";
    public static final String URL_FORGOT_PASSWORD = "https://www.reader-service.example/user/password";
    public static final String URL_LOGGED_IN = "https://www.reader-service.example/unlimited-audiobooks-and-ebooks";

    public static final String URL_DISCOVER_BOOKS = "";
    public static final String URL_DISCOVER_COURSES="https://www.reader-service.example/catalog/learn-language";

    /**
     * The two literals are joined at compile time into one constant, and the subject query uses
     * %20 in place of spaces so the string needs no further encoding.
     */
    public static final String URL_LAUNCH_MAIL = "mailto:help@reader-service.example" +
            "?subject=Reader%20App%20Question";

    /**
     * Read once during class initialization, so a storage directory that changes later is not
     * picked up unless this field is reassigned.
     */
    public static String LOCAL_URL_PREFIX = AycApplication.getExternalStorageDirectory();

    public static final String URL_LOGOUT = "https://www.reader-service.example/logout";

    /**
     * Begins with a space so it can be appended directly to an existing user agent string.
     */
    public static final String USER_AGENT_SUFFIX = " SyleVikAppAndroid";
    public static String LIBRARY_SCREEN = "Library Screen";
    public static String NOW_PLAYING_SCREEN = "Now Playing Screen";
    public static String FIND_MORE_BOOKS_SCREEN = "Find More Screen";
    public static String SETTINGS_SCREEN = "Settings Screen";
    /**
     * Each podcast screen name ends in " - " so that a specific category, episode or search term
     * can be appended.
     */
    public static String PODCASTS_CATEGORIES_LISTING_SCREEN = "Podcasts Category Listing Screen - ";
    public static String PODCAST_EPISODES_SCREEN = "Podcast Episodes Screen - ";
    public static String PODCAST_EPISODE_DETAIL_SCREEN = "Podcast Episode Detail Screen - ";
    public static String PODCAST_CATEGORY_SCREEN = "Podcast Category Screen - ";
    public static String PODCAST_SEARCH_SCREEN = "Podcast Search Screen - ";
    public static String TASKS = "TASKS";
    public static String USER_RATING_PREFS = "USER_RATING_PREFS";
    public static String RUN_TASK_CLEAR_SHARES = "CLEAR_SHARES_TASK";
    public static String RATING_COMPLETED = "RATING_COMPLETED";

    /**
     * Interface fields are implicitly public, static and final, so these action strings are
     * constants even though they lack final.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.sylevik.android.action.main";
        public static String INIT_ACTION = "com.sylevik.android.action.init";
        public static String PREV_ACTION = "com.sylevik.android.action.prev";
        public static String PLAY_ACTION = "com.sylevik.android.action.play";
        public static String NEXT_ACTION = "com.sylevik.android.action.next";
        public static String STOPFOREGROUND_ACTION ="com.sylevik.android.action.stopforeground";
    }

    /**
     * Implicitly final as an interface field, so this id cannot be reassigned the way the
     * class-level strings can.
     */
    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }

    // No default album art is provided; callers receive null.
    public static Bitmap getDefaultAlbumArt(NotificationService notificationService) {
        return null;
    }

    /**
     * Labels for the playback rates 0.5, 1, 1.25, 1.5 and 2.
     */
    public static final String RATE_0_5 = "0.5x Speed";
    public static final String RATE_1_0 = "1x Speed";
    public static final String RATE_1_25 = "1.25x Speed";
    public static final String RATE_1_5 = "1.5x Speed";
    public static final String RATE_2_0 = "2x Speed";

    /**
     * Each path starts and ends with a slash, so it can sit between a base directory and a file
     * name, for example base + AUDIOBOOKS + name. The three typed folders all lie under DIR.
     */
    public static final String PODCASTS = "/Downloads/Podcasts/";
    public static final String EBOOKS = "/Downloads/eBooks/";
    public static final String AUDIOBOOKS = "/Downloads/AudioBooks/";
    public static final String DIR = "/Downloads/";

    public static final String DOWNLOAD_FILE_EVENT = "Download File Event";
    public static final String DOWNLOAD_PODCAST_EVENT = "Download Podcast Episode Event";
    public static final String DOWNLOAD_EVENT = "Download";

    public static final int PERMISSION_REQUEST_CODE = 1;
}
