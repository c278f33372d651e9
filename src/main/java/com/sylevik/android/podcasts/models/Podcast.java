package com.sylevik.android.podcasts.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Podcast model class for a podcast listed by the directory or saved to My Podcasts
 */
public class Podcast implements Parcelable {

    String title;
    String description;
    String artistName;
    String iTunesUrl;
    String iTunesId;
    String coverArtUrl;

    /**
     * Identifies the podcast in the database: saving, removing and the saved check all look the
     * row up by this url.
     */
    String episodeFeedUrl;

    /**
     * Row id in the podcast table; stays 0 until the podcast is read from or inserted into it.
     */
    long idInDb;
    boolean subscribed;

    public Podcast() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * Nothing sets it yet, so it is stored as null.
     */
    public String getiTunesUrl() {
        return iTunesUrl;
    }

    public String getiTunesId() {
        return iTunesId;
    }

    public void setiTunesId(String iTunesId) {
        this.iTunesId = iTunesId;
    }

    public String getCoverArtUrl() {
        return coverArtUrl;
    }

    public void setCoverArtUrl(String coverArtUrl) {
        this.coverArtUrl = coverArtUrl;
    }

    public String getEpisodeFeedUrl() {
        return episodeFeedUrl;
    }

    public void setEpisodeFeedUrl(String episodeFeedUrl) {
        this.episodeFeedUrl = episodeFeedUrl;
    }

    public void setIdInDb(long idInDb) {
        this.idInDb = idInDb;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Podcast(Parcel) field for field.
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artistName);
        dest.writeString(this.iTunesUrl);
        dest.writeString(this.iTunesId);
        dest.writeString(this.coverArtUrl);
        dest.writeString(this.episodeFeedUrl);
        dest.writeLong(this.idInDb);
        dest.writeByte(this.subscribed ? (byte) 1 : (byte) 0);
    }

    protected Podcast(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.artistName = in.readString();
        this.iTunesUrl = in.readString();
        this.iTunesId = in.readString();
        this.coverArtUrl = in.readString();
        this.episodeFeedUrl = in.readString();
        this.idInDb = in.readLong();
        this.subscribed = in.readByte() != 0;
    }

    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel source) {
            return new Podcast(source);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };
}
