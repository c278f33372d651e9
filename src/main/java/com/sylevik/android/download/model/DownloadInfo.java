/*
 * Immutable snapshot of one download batch row, holding its id, title, numeric status, byte counts
 * and extra data, with a mapping from the status code to a display label. Instances are built from
 * query cursor rows and read through getters.
 */
package com.sylevik.android.download.model;

public class DownloadInfo {
    /**
     * Display labels that getDownloadStatusText returns for the matching status codes.
     */
    public static final String QUEUED = "Queued";
    public static final String DOWNLOADING = "Downloading";
    public static final String PAUSED = "Paused";
    public static final String COMPLETE = "Complete";
    public static final String FAILED = "Failed";
    public static final String DELETING = "Deleting";
    private final int id;
    private final String title;
    private final int status;
    private final long totalBytes;
    private final long currentBytes;
    private final String extraData;

    public DownloadInfo(int id, String title, int status, long totalBytes, long currentBytes, String extraData) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.totalBytes = totalBytes;
        this.currentBytes = currentBytes;
        this.extraData = extraData;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Maps each single status code to its label, so 4 gives "Paused" and 32 gives "Deleting". Any
     * other value, such as 0 or 3, matches no case and leaves text at its initial value.
     */
    public String getDownloadStatusText(){
        String text = "";
        switch (status) {
            case 1:
                text = QUEUED;
                break;
            case 2:
                text = DOWNLOADING;
                break;
            case 4:
                text = PAUSED;
                break;
            case 8:
                text = COMPLETE;
                break;
            case 16:
                text = FAILED;
                break;
            case 32:
                text = DELETING;
                break;
        }
        return text;
    }

    @Override
    public String toString() {
        // Used for logging; title and extraData appear in quotes, and a null field prints as the
        // text null.
        return "DownloadInfo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", status=" + status +
                ", totalBytes=" + totalBytes +
                ", currentBytes=" + currentBytes +
                ", extraData='" + extraData + '\'' +
                '}';
    }

    public String getExtraData() {
        return extraData;
    }
}
