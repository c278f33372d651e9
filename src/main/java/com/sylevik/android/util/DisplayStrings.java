/*
 * Holds format templates for displayed text, where %s takes a string and each %d an integer, in
 * order.
 */
package com.sylevik.android.util;

public class DisplayStrings {
    public static final String VERSION_TEXT = "Version %s";
    public static String USAGE_STATS_TEXT = "Usage: %dm in %d listening sessions.";
    public static String USAGE_BOOKS_RETRIEVED_TEXT = "%d books retrieved from store.";
    public static String USAGE_MB_USED_TEXT = "%d MB used / %d MB available.";
}
