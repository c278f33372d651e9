/*
 * Holds one shared string constant that other code reads as AUTHORITY.
 */
package com.novoda.downloadmanager;

public class Authority {

    public static final String AUTHORITY = "com.sylevik.android";
}
