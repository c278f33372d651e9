package com.sylevik.android.models;

/**
 * One row of the options sheet. The type is the menu code (0 bookmarks, 1 sleep timer, 3 playback
 * rate) and the value the row's index in that menu.
 */
public class OptionItem {

    private String title;
    private int type;
    private int value;

    public OptionItem(String title, int type, int value) {
        this.title = title;
        this.type = type;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }
}
