package com.sylevik.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved place in a library item: the row id in the bookmark table, the owning library row's
 * id, the position in milliseconds and the user's title.
 */
public class Bookmark implements Parcelable {

    long idInDb;
    long ownerId;
    long position;
    String title;

    public Bookmark() {

    }

    public void setIdInDb(long idInDb) {
        this.idInDb = idInDb;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Bookmark(Parcel).
        dest.writeLong(this.idInDb);
        dest.writeLong(this.ownerId);
        dest.writeLong(this.position);
        dest.writeString(this.title);
    }

    protected Bookmark(Parcel in) {
        this.idInDb = in.readLong();
        this.ownerId = in.readLong();
        this.position = in.readLong();
        this.title = in.readString();
    }

    public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel source) {
            return new Bookmark(source);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };
}
