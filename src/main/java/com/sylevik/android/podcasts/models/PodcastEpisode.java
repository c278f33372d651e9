package com.sylevik.android.podcasts.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylevik.android.models.LibraryItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * PodcastEpisode model class for am episode of a podcast
 */
public class PodcastEpisode extends LibraryItem implements Parcelable {

    // Feed Keys
    public static final String KEY_AUTHOR = "itunes:author";
    public static final String KEY_ITUNES_DESCRIPTION = "itunes:summary";
    public static final String KEY_DESCRIPTION = "description";
    /**
     * Same tag name as KEY_DESCRIPTION: both constants resolve to "description", so a caller
     * telling the owner podcast's description from an episode's can only go by where the tag
     * appears.
     */
    public static final String KEY_OWNER_PODCAST_DESCRIPTION = KEY_DESCRIPTION;
    public static final String KEY_EPISODE_TITLE = "title";
    public static final String KEY_PUBDATE = "pubDate";
    public static final String KEY_GUID = "guid";
    public static final String KEY_IMAGE_iTUNES = "itunes:image";
    public static final String KEY_EXPLICIT = "itunes:explicit";
    public static final String KEY_DURATION = "itunes:duration";

    // Item
    public static final String KEY_EPISODE_ENCLOSING_TAG = "item";

    // Episode URL
    public static final String KEY_ATTR_EPISODE_URL = "url";
    /**
     * The episode URL is read from the KEY_ATTR_EPISODE_URL attribute of this tag, not from the
     * tag's text.
     */
    public static final String KEY_EPISODE_URL_ENCLOSING_TAG = "enclosure";

    String feedUrl;

    String episodeTitle;
    String episodeDescription;
    String episodeiTunesDescription;
    String author;
    String episodePubDate;
    String guid;
    String episodeImageiTunes;
    String episodeUrl;

    /**
     * The owner podcast is parcelled whole along with the episode. ownerPodcastId and
     * ownerPodcastArtworkUrl are separate fields, so they can be set and read even when
     * ownerPodcast is null.
     */
    Podcast ownerPodcast;
    String ownerPodcastId;
    String ownerPodcastArtworkUrl;

    int duration;
    boolean explicit;

    /**
     * Each download flag is set on its own. No setter changes any of the other flags.
     */
    boolean downloadComplete;
    boolean isDownloading;
    boolean markedForDownload;

    public PodcastEpisode() {
    }

    /**
     * Method to return ownerPodcastId for the episode.
     *
     * @return
     */
    public String getOwnerPodcastId() {
        return ownerPodcastId;
    }

    /**
     * Method to set ownerPodcastId for the episode.
     *
     * @param ownerPodcastId
     */
    public void setOwnerPodcastId(final String ownerPodcastId) {
        this.ownerPodcastId = ownerPodcastId;
    }

    /**
     * Method to return Podcast object for the episode.
     *
     * @return
     */
    public Podcast getOwnerPodcast() {
        return ownerPodcast;
    }

    /**
     * Method to set Podcast object for the episode.
     *
     * @param ownerPodcast
     */
    public void setOwnerPodcast(final Podcast ownerPodcast) {
        this.ownerPodcast = ownerPodcast;
    }

    /**
     * Method to return RRS feed url for the episode
     *
     * @return
     */
    @Override
    public String getFeedUrl() {
        return feedUrl;
    }

    /**
     * Method to set RRS feed url for the episode
     *
     * @param feedUrl
     */
    @Override
    public void setFeedUrl(final String feedUrl) {
        this.feedUrl = feedUrl;
    }

    /**
     * Method to return title for the episode.
     *
     * @return
     */
    public String getEpisodeTitle() {
        return episodeTitle;
    }

    /**
     * Method to set title for the episode.
     *
     * @param episodeTitle
     */
    public void setEpisodeTitle(final String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    /**
     * Method to return description for the episode, falling back to the itunes summary.
     *
     * @return
     */
    public String getEpisodeDescription() {
        // Falls back only on null. An empty description is returned as it is and hides the iTunes
        // summary.
        return episodeDescription != null ? episodeDescription : episodeiTunesDescription;
    }

    /**
     * Method to set description for the episode.
     *
     * @param episodeDescription
     */
    public void setEpisodeDescription(final String episodeDescription) {
        this.episodeDescription = episodeDescription;
    }

    /**
     * Method to return itunes summary for the episode.
     *
     * @return
     */
    public String getEpisodeiTunesDescription() {
        return episodeiTunesDescription;
    }

    /**
     * Method to set itunes summary for the episode
     *
     * @param episodeiTunesDescription
     */
    public void setEpisodeiTunesDescription(String episodeiTunesDescription) {
        this.episodeiTunesDescription = episodeiTunesDescription;
    }

    /**
     * Method to return author for the episode.
     *
     * @return
     */
    @Override
    public String getAuthor() {
        return author;
    }

    /**
     * Method to set author for the episode.
     *
     * @param author
     */
    @Override
    public void setAuthor(final String author) {
        this.author = author;
    }

    /**
     * Method to return publication date for the episode.
     *
     * @return
     */
    public String getEpisodePubDate() {
        return episodePubDate;
    }

    /**
     * Method to return string that formats podcast publication date for show on podcast episode row item
     *
     * @return
     */
    public String getEpisodePubDisplayString() {

        String pubDisplayString = "";

        // A null publication date yields the empty string rather than a formatted date.
        if (episodePubDate != null) {

            // Locale.ENGLISH keeps month names in English whatever the device locale. The pattern
            // gives the full month name and a two-digit day.
            SimpleDateFormat fullDateString = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
            // new Date(String) parses the feed text and throws IllegalArgumentException when it
            // cannot. The result is formatted in the device's default time zone, so the day shown
            // can differ from the feed's.
            pubDisplayString = fullDateString.format(new Date(episodePubDate));
        }
        return pubDisplayString;
    }

    /**
     * Method to set publication date for the episode.
     *
     * @param episodePubDate
     */
    public void setEpisodePubDate(final String episodePubDate) {
        this.episodePubDate = episodePubDate;
    }

    /**
     * Method to return guid for the episode.
     *
     * @return
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Method to set guid for the episode.
     *
     * @param guid
     */
    public void setGuid(final String guid) {
        this.guid = guid;
    }

    /**
     * Method to return the url for the episode-specified artwork image for iTunes.
     *
     * @return
     */
    public String getEpisodeImageiTunes() {
        return episodeImageiTunes;
    }

    /**
     * Method to set episode-specified artwork image for iTunes.
     *
     * @param episodeImageiTunes
     */
    public void setEpisodeImageiTunes(final String episodeImageiTunes) {
        this.episodeImageiTunes = episodeImageiTunes;
    }

    /**
     * Method to return the url for the owner Podcast artwork image.
     *
     * @return
     */
    public String getOwnerPodcastArtworkUrl() {
        return ownerPodcastArtworkUrl;
    }

    /**
     * Method to set owner podcast artwork image url string.
     *
     * @param ownerPodcastArtworkImage
     */
    public void setOwnerPodcastArtworkUrl(final String ownerPodcastArtworkImage) {
        this.ownerPodcastArtworkUrl = ownerPodcastArtworkImage;
    }

    /**
     * Method to return the url for the episode.
     *
     * @return
     */
    public String getEpisodeUrl() {
        return episodeUrl;
    }

    /**
     * Method to set episode url string.
     *
     * @param episodeUrl
     */
    public void setEpisodeUrl(final String episodeUrl) {
        this.episodeUrl = episodeUrl;
    }

    /**
     * Method to return duration for the episode.
     *
     * @return
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Method to set duration for the episode.
     *
     * @param duration
     */
    public void setDuration(final int duration) {
        this.duration = duration;
    }

    /**
     * Method to return if episode was explicit.
     *
     * @return
     */
    public boolean isExplicit() {
        return explicit;
    }

    /**
     * Method to set if episode was explicit.
     *
     * @param explicit
     */
    public void setExplicit(final boolean explicit) {
        this.explicit = explicit;
    }

    /**
     * Method to return if download is Complete for the episode.
     *
     * @return
     */
    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    /**
     * Method to set if download is Complete for the episode.
     *
     * @param downloadComplete
     */
    public void setDownloadComplete(final boolean downloadComplete) {
        this.downloadComplete = downloadComplete;
    }

    /**
     * Method to return if is downloading for the episode.
     *
     * @return
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Method to set if is downloading for the episode.
     *
     * @param downloading
     */
    public void setDownloading(final boolean downloading) {
        isDownloading = downloading;
    }

    /**
     * Method to return if is marked For Download for the episode.
     *
     * @return
     */
    public boolean isMarkedForDownload() {
        return markedForDownload;
    }

    /**
     * Method to set if is marked For Download for the episode.
     *
     * @param markedForDownload
     */
    public void setMarkedForDownload(final boolean markedForDownload) {
        this.markedForDownload = markedForDownload;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in PodcastEpisode(Parcel) field for field.
        // Adding, removing or reordering one field on only one side misreads every value after it.
        dest.writeString(this.feedUrl);
        dest.writeString(this.episodeTitle);
        dest.writeString(this.episodeDescription);
        dest.writeString(this.episodeiTunesDescription);
        dest.writeString(this.author);
        dest.writeString(this.episodePubDate);
        dest.writeString(this.guid);
        dest.writeString(this.episodeImageiTunes);
        dest.writeString(this.episodeUrl);
        // A null ownerPodcast is written as null and read back as null.
        dest.writeParcelable(this.ownerPodcast, flags);
        dest.writeString(this.ownerPodcastId);
        dest.writeString(this.ownerPodcastArtworkUrl);
        dest.writeInt(this.duration);
        // Each boolean is written as a single byte, 1 or 0. The reader treats any non-zero byte as
        // true.
        dest.writeByte(this.explicit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.downloadComplete ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDownloading ? (byte) 1 : (byte) 0);
        dest.writeByte(this.markedForDownload ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected PodcastEpisode(Parcel in) {
        this.feedUrl = in.readString();
        this.episodeTitle = in.readString();
        this.episodeDescription = in.readString();
        this.episodeiTunesDescription = in.readString();
        this.author = in.readString();
        this.episodePubDate = in.readString();
        this.guid = in.readString();
        this.episodeImageiTunes = in.readString();
        this.episodeUrl = in.readString();
        // Podcast's class loader lets the framework find the class of the nested parcelled
        // podcast.
        this.ownerPodcast = in.readParcelable(Podcast.class.getClassLoader());
        this.ownerPodcastId = in.readString();
        this.ownerPodcastArtworkUrl = in.readString();
        this.duration = in.readInt();
        this.explicit = in.readByte() != 0;
        this.downloadComplete = in.readByte() != 0;
        this.isDownloading = in.readByte() != 0;
        this.markedForDownload = in.readByte() != 0;
    }

    /**
     * The framework looks this field up by the name CREATOR to rebuild episodes from a Parcel.
     */
    public static final Creator<PodcastEpisode> CREATOR = new Creator<PodcastEpisode>() {
        @Override
        public PodcastEpisode createFromParcel(Parcel source) {
            return new PodcastEpisode(source);
        }

        @Override
        public PodcastEpisode[] newArray(int size) {
            return new PodcastEpisode[size];
        }
    };


    /**
     * Method to return the url for the episode detail artwork image.
     *
     * @return
     */
    public String getEpisodeDetailImage() {
        // The episode's own image takes priority. The owner podcast artwork is used only when that
        // image is null, not when it is empty.
        return this.episodeImageiTunes != null ? this.episodeImageiTunes : this.ownerPodcastArtworkUrl;
    }

}
