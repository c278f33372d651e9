/*
 * Holds one podcast search and passes it between Android components as a Parcelable. A search is
 * either a free-text term with its URL, or a category search built from a title and feed URL.
 * Fields are written to and read from the Parcel in one fixed order.
 */
package com.sylevik.android.podcasts.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class for podcast searches
 *
 */
public class PodcastSearch implements Parcelable {

    public String searchTerm;
    public String searchUrl;

    public boolean categorySearch;
    public String iTunesCategoryFeedUrl;
    public String title;


    public PodcastSearch(){

    }

    /**
     * In a category search, searchTerm is copied from the title, so getSearchDisplayTerm shows the
     * category title; searchUrl stays null.
     */
    public PodcastSearch(String searchTitle, String feedUrl) {
        this.title = searchTitle;
        this.iTunesCategoryFeedUrl = feedUrl;
        categorySearch = true;
        searchTerm = title;
    }

    /**
     * Returns the empty string rather than null when no term is set, so callers can display the
     * result directly.
     */
    public String getSearchDisplayTerm() {
        String displayTerm = "";
        if (this.searchTerm != null) {
            displayTerm = this.searchTerm;
        }
        return displayTerm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order field by field; the boolean
        // travels as one byte, 1 or 0.
        dest.writeString(this.searchTerm);
        dest.writeString(this.searchUrl);
        dest.writeByte(this.categorySearch ? (byte) 1 : (byte) 0);
        dest.writeString(this.iTunesCategoryFeedUrl);
        dest.writeString(this.title);
    }

    protected PodcastSearch(Parcel in) {
        this.searchTerm = in.readString();
        this.searchUrl = in.readString();
        this.categorySearch = in.readByte() != 0;
        this.iTunesCategoryFeedUrl = in.readString();
        this.title = in.readString();
    }

    public static final Creator<PodcastSearch> CREATOR = new Creator<PodcastSearch>() {
        @Override
        public PodcastSearch createFromParcel(Parcel source) {
            return new PodcastSearch(source);
        }

        @Override
        public PodcastSearch[] newArray(int size) {
            return new PodcastSearch[size];
        }
    };
}
