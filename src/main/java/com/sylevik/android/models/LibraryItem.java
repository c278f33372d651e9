/*
 * Holds one library entry's metadata, download state, thumbnail details and on-screen flags as a
 * mutable bean that Android can pass between components as a Parcelable. Identity rests only on
 * idInDb: equals and hashCode ignore every other field. writeToParcel and the protected Parcel
 * constructor are a matched pair that must write and read the same fields in the same order. The
 * byte counters, status values, remoteArtUrl and the private display flags stay out of that pair
 * and come back at Java defaults after a round trip. Every setter shown simply assigns its
 * argument, with no checks.
 */
package com.sylevik.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;

public class LibraryItem implements Parcelable {
    //Book memory info

    public String title;
    public String author;
    String downloadProgress; //The progress expressed in a human readable format ie 70MB of 100MB
    /**
     * The disk space allocated by the book
     */
    long sizeMb; //The size as reported by csv
    /**
     * The actual size of the file on disk.
     */
    long sizeOnDisk;
    long lengthMillis; //The length reported by the book files

    //Thumbnail info
    String coverArt; //String of the thumbnail url
    public String localUrl; //String of the offline thumb art

    //Download info
    boolean complete;
    /**
     * The only field that equals and hashCode look at, so two items with the same id but different
     * titles or progress compare equal. Changing it while the item sits in a hash-based collection
     * changes its hash, and the item can no longer be found there.
     */
    long idInDb; //the recyclerview will reference the book item using library id because.. adapters interdependence

    // whether or not the thumbnail has been downloaded
    boolean thumbnailDownloaded;
    /**
     * Long-keyed map that goes through Java serialization in the parcel, kept apart from the typed
     * bookmarks list further down; nothing shown keeps the two in step.
     */
    HashMap<Long, String> bookMarks;

    String downloadUrl;
    String downloadUserAgent;
    String downloadContentDesc;
    String mimetype;
    long downloadLength;
    long downloadManagerReferenceId;
    /**
     * These public progress fields, like status, downloadStatusText and downloadCompleted below,
     * are never parceled, so an item rebuilt from a Parcel has 0, null or false here.
     */
    public long currentBytes;
    public long totalBytes;
    public int status;

    public String downloadStatusText;
    public boolean downloadCompleted;
    boolean isAudioBook;

    // if this is linked to a Podcast, add the id here
    boolean isEpisode;
    /**
     * Parceled directly after isEpisode, so both values travel together through a Parcel.
     */
    long ownerPodcastIdInDb;
    boolean isExpicit;
    boolean hasEmbededThumbnail;
    /**
     * localThumbnail and feedUrl are the only private fields here that are parceled; the rest
     * reset to null or false on a round trip.
     */
    private String localThumbnail;
    private String remoteArtUrl;
    private boolean showRemoveOption;
    private String feedUrl;
    private boolean isRemoveShowing;
    private boolean isCurrentItem;
    private boolean coverArtSet;
    private boolean titleSet;

    public LibraryItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LibraryItem that = (LibraryItem) o;

        return idInDb == that.idInDb;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, as
        // Long.hashCode does, and stays consistent with equals because both use only idInDb.
        // Example: idInDb 0x100000001 has high half 1 and low half 1, so the hash is 1 ^ 1 = 0.
        return (int) (idInDb ^ (idInDb >>> 32));
    }

    @Override
    public String toString() {
        // Lists parceled and non-parceled fields alike, including bookmarks, which is declared
        // further down the class.
        return "LibraryItem{" +
                "title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", downloadProgress='" + downloadProgress + '\'' +
                ", sizeMb=" + sizeMb +
                ", sizeOnDisk=" + sizeOnDisk +
                ", lengthMillis=" + lengthMillis +
                ", coverArt='" + coverArt + '\'' +
                ", localUrl='" + localUrl + '\'' +
                ", complete=" + complete +
                ", idInDb=" + idInDb +
                ", thumbnailDownloaded=" + thumbnailDownloaded +
                ", bookMarks=" + bookMarks +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", downloadUserAgent='" + downloadUserAgent + '\'' +
                ", downloadContentDesc='" + downloadContentDesc + '\'' +
                ", mimetype='" + mimetype + '\'' +
                ", downloadLength=" + downloadLength +
                ", downloadManagerReferenceId=" + downloadManagerReferenceId +
                ", isAudioBook=" + isAudioBook +
                ", isEpisode=" + isEpisode +
                ", ownerPodcastIdInDb=" + ownerPodcastIdInDb +
                ", isExpicit=" + isExpicit +
                ", hasEmbededThumbnail=" + hasEmbededThumbnail +
                ", localThumbnail='" + localThumbnail + '\'' +
                ", remoteArtUrl='" + remoteArtUrl + '\'' +
                ", showRemoveOption=" + showRemoveOption +
                ", feedUrl='" + feedUrl + '\'' +
                ", isRemoveShowing=" + isRemoveShowing +
                ", isCurrentItem=" + isCurrentItem +
                ", bookmarks=" + bookmarks +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero tells the framework that no file descriptors or other special objects are flattened
        // here.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence of writes below is the wire format; adding, removing or reordering a field
        // here needs the same change at the same position in the Parcel constructor, or every
        // later read picks up the wrong bytes.
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.downloadProgress);
        dest.writeLong(this.sizeMb);
        dest.writeLong(this.sizeOnDisk);
        dest.writeLong(this.lengthMillis);
        dest.writeString(this.coverArt);
        dest.writeString(this.localUrl);
        // Parcel offers no boolean write here, so each flag goes out as one byte, 1 for true and 0
        // for false, and is read back as "not zero".
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeLong(this.idInDb);
        dest.writeByte(this.thumbnailDownloaded ? (byte) 1 : (byte) 0);
        // Uses Java serialization rather than a typed write, so the constructor has to cast the
        // result back to a HashMap.
        dest.writeSerializable(this.bookMarks);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.downloadUserAgent);
        dest.writeString(this.downloadContentDesc);
        dest.writeString(this.mimetype);
        dest.writeLong(this.downloadLength);
        dest.writeLong(this.downloadManagerReferenceId);
        dest.writeByte(this.isAudioBook ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isEpisode ? (byte) 1 : (byte) 0);
        dest.writeLong(this.ownerPodcastIdInDb);
        dest.writeByte(this.isExpicit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasEmbededThumbnail ? (byte) 1 : (byte) 0);
        dest.writeString(this.localThumbnail);
        // Each element is flattened through its own Parcelable code; the constructor rebuilds the
        // list with Bookmark.CREATOR at this same position.
        dest.writeTypedList(this.bookmarks);
        dest.writeString(this.feedUrl);
        dest.writeString(this.preferredTitle);
    }

    protected LibraryItem(Parcel in) {
        // Reads must mirror writeToParcel field by field; a mismatch shifts every later value into
        // the wrong field instead of failing right away.
        this.title = in.readString();
        this.author = in.readString();
        this.downloadProgress = in.readString();
        this.sizeMb = in.readLong();
        this.sizeOnDisk = in.readLong();
        this.lengthMillis = in.readLong();
        this.coverArt = in.readString();
        this.localUrl = in.readString();
        this.complete = in.readByte() != 0;
        this.idInDb = in.readLong();
        this.thumbnailDownloaded = in.readByte() != 0;
        // Unchecked cast; it holds only as long as writeToParcel puts a HashMap at this position.
        this.bookMarks = (HashMap<Long, String>) in.readSerializable();
        this.downloadUrl = in.readString();
        this.downloadUserAgent = in.readString();
        this.downloadContentDesc = in.readString();
        this.mimetype = in.readString();
        this.downloadLength = in.readLong();
        this.downloadManagerReferenceId = in.readLong();
        this.isAudioBook = in.readByte() != 0;
        this.isEpisode = in.readByte() != 0;
        this.ownerPodcastIdInDb = in.readLong();
        this.isExpicit = in.readByte() != 0;
        this.hasEmbededThumbnail = in.readByte() != 0;
        this.localThumbnail = in.readString();
        this.bookmarks = in.createTypedArrayList(Bookmark.CREATOR);
        this.feedUrl = in.readString();
        // Read last because it is written last.
        this.preferredTitle = in.readString();
    }

    /**
     * The framework finds this public static CREATOR by name to rebuild items from a Parcel and to
     * size arrays of them.
     */
    public static final Creator<LibraryItem> CREATOR = new Creator<LibraryItem>() {
        @Override
        public LibraryItem createFromParcel(Parcel source) {
            return new LibraryItem(source);
        }

        @Override
        public LibraryItem[] newArray(int size) {
            // Returns an array of nulls; the framework fills the slots itself.
            return new LibraryItem[size];
        }
    };

    public void setPreferredTitle(String titleDescription) {
        // The value travels through the parcel, unlike remoteArtUrl or the display flags.
        this.preferredTitle = titleDescription;
    }

    public String getPreferredTitle() {
        return this.preferredTitle;
    }

    /**
     * Declared after the parcel code, but with no initializers these fields are already usable by
     * the constructor and writeToParcel.
     */
    List<Bookmark> bookmarks;
    public String preferredTitle;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(String downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getSizeMb() {
        return sizeMb;
    }

    public void setSizeMb(long sizeMb) {
        this.sizeMb = sizeMb;
    }

    public long getSizeOnDisk() {
        return sizeOnDisk;
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }

    public long getLengthMillis() {
        return lengthMillis;
    }

    public void setLengthMillis(long lengthMillis) {
        this.lengthMillis = lengthMillis;
    }

    public String getCoverArt() {
        return coverArt;
    }

    public void setCoverArt(String coverArt) {
        this.coverArt = coverArt;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public long getIdInDb() {
        return idInDb;
    }

    public void setIdInDb(long idInDb) {
        this.idInDb = idInDb;
    }

    public boolean isThumbnailDownloaded() {
        return thumbnailDownloaded;
    }

    public void setThumbnailDownloaded(boolean thumbnailDownloaded) {
        this.thumbnailDownloaded = thumbnailDownloaded;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it show up in this item.
     */
    public HashMap<Long, String> getBookMarks() {
        return bookMarks;
    }

    public void setBookMarks(HashMap<Long, String> bookMarks) {
        this.bookMarks = bookMarks;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUserAgent() {
        return downloadUserAgent;
    }

    public void setDownloadUserAgent(String downloadUserAgent) {
        this.downloadUserAgent = downloadUserAgent;
    }

    public String getDownloadContentDesc() {
        return downloadContentDesc;
    }

    public void setDownloadContentDesc(String downloadContentDesc) {
        this.downloadContentDesc = downloadContentDesc;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public void setDownloadLength(long downloadLength) {
        this.downloadLength = downloadLength;
    }

    public long getDownloadManagerReferenceId() {
        return downloadManagerReferenceId;
    }

    public void setDownloadManagerReferenceId(long downloadManagerReferenceId) {
        this.downloadManagerReferenceId = downloadManagerReferenceId;
    }

    public boolean isAudioBook() {
        return isAudioBook;
    }

    public void setAudioBook(boolean audioBook) {
        isAudioBook = audioBook;
    }

    public boolean isEpisode() {
        return isEpisode;
    }

    public void setEpisode(boolean episode) {
        isEpisode = episode;
    }

    public long getOwnerPodcastIdInDb() {
        return ownerPodcastIdInDb;
    }

    public void setOwnerPodcastIdInDb(long ownerPodcastIdInDb) {
        this.ownerPodcastIdInDb = ownerPodcastIdInDb;
    }

    public boolean isExpicit() {
        return isExpicit;
    }

    public void setExpicit(boolean expicit) {
        isExpicit = expicit;
    }

    public boolean isHasEmbededThumbnail() {
        return hasEmbededThumbnail;
    }

    public void setHasEmbededThumbnail(boolean hasEmbededThumbnail) {
        this.hasEmbededThumbnail = hasEmbededThumbnail;
    }

    public String getLocalThumbnail() {
        return localThumbnail;
    }

    public void setLocalThumbnail(String localThumbnail) {
        this.localThumbnail = localThumbnail;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(List<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel has a null remote art URL.
     */
    public void setRemoteArtUrl(String remoteUrl) {
        this.remoteArtUrl = remoteUrl;
    }

    public String getRemoteArtUrl() {
        return this.remoteArtUrl;
    }

    /**
     * Overloaded by argument count: this one-argument form sets the flag and the no-argument form
     * below reads it.
     */
    public void showRemoveOption(boolean showRemoveOption) {
        this.showRemoveOption = showRemoveOption;
    }

    public boolean showRemoveOption() {
        return showRemoveOption;
    }

    public boolean isRemoveShowing() {
        return isRemoveShowing;
    }

    public void setRemoveShowing(boolean removeShowing) {
        this.isRemoveShowing = removeShowing;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getFeedUrl() {
        return this.feedUrl;
    }

    public boolean isCurrentItem() {
        return isCurrentItem;
    }

    /**
     * The one-argument overload sets the flag that the no-argument isCurrentItem returns; neither
     * is parceled.
     */
    public void isCurrentItem(boolean isCurrentItem) {
        this.isCurrentItem = isCurrentItem;
    }

    public void setDownloadStatus(String statusText) {
        // Writes the same field as setDownloadStatusText, so the later of the two calls wins.
        this.downloadStatusText = statusText;
    }

    public void setTotalBytes(long total) {
        // totalBytes and currentBytes are stored as given, with nothing checking that current
        // stays at or below total.
        this.totalBytes = total;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDownloadStatusText() {
        return downloadStatusText;
    }

    public void setDownloadStatusText(String downloadStatusText) {
        this.downloadStatusText = downloadStatusText;
    }

    public boolean isCoverArtSet() {
        return coverArtSet;
    }

    public boolean isTitleSet() {
        return titleSet;
    }

    /**
     * Setter named without a "set" prefix, paired with isCoverArtSet; titleSet below follows the
     * same pattern, and neither flag is parceled.
     */
    public void coverArtSet(boolean isCoverArtSet) {
        this.coverArtSet = isCoverArtSet;
    }

    public void titleSet(boolean isTitleSet) {
        this.titleSet = isTitleSet;
    }
}
