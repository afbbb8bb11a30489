/*
 * Immutable record of one track: a URI, display texts, tag texts and a TrackType. Identity is by
 * URI only, through isSameItem and areSame, so two items with different titles but one URI count
 * as the same track. The type answers three questions: asset, cacheable (REMOTE) and show-URI
 * (REMOTE or LIVE). The parcel order set by writeToParcel must match CREATOR.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the path relative to the playlist's asset folder for an asset
 * track, else the URL; it is also the track's key in the audio cache. Parcelable, so it travels in
 * bundles and intent extras.
 */
public class AudioItem implements Parcelable {

    /** Asset path or URL. */
    private final String uri;

    /** Title, description, and the tag texts ("" when unknown). */
    private final String title, description, artist, album, year, genre, bitRate;

    /** Kind of track. */
    private final TrackType type;

    /**
     * A track with no tags.
     */
    public AudioItem(final String uri, final String title, final String description,
            final TrackType type) {
        // Tag texts default to empty strings, not null, so callers can test their length.
        this(uri, title, description, type, "", "", "", "", "");
    }

    /**
     * A track with all its fields.
     */
    public AudioItem(final String uri, final String title, final String description,
            final TrackType type, final String artist, final String album, final String year,
            final String genre, final String bitRate) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        this.bitRate = bitRate;
    }

    /**
     * A sentinel that matches no item (its uri is null).
     */
    public static AudioItem empty() {
        // With a null uri isSameItem is false both ways, so the sentinel matches no real track,
        // and areSame of two sentinels is false too.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    /**
     * Are both the same track (by uri)? Two nulls are the same; a null and an item are not.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            // True only when both are null.
            return a == b;
        }
        return a.isSameItem(b);
    }

    /**
     * Is the other item the same track (by uri)? False for null and for the empty item.
     */
    public boolean isSameItem(final AudioItem other) {
        // String.equals is case sensitive, so a.mp3 and A.mp3 are different tracks.
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    public String getUri() {
        return this.uri;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public TrackType getType() {
        return this.type;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getYear() {
        return this.year;
    }

    public String getGenre() {
        return this.genre;
    }

    public String getBitRate() {
        return this.bitRate;
    }

    /**
     * Is the track a file in the playlist's asset folder?
     */
    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /**
     * May the track be downloaded to the audio cache?
     */
    public boolean isCacheable() {
        // Any type other than REMOTE gives false, ASSET and LIVE included.
        return this.type == TrackType.REMOTE;
    }

    /**
     * Does the now-playing and share text show the uri (a URL-based track)?
     */
    public boolean isShowUri() {
        return this.type == TrackType.REMOTE || this.type == TrackType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // A null type is written as a null string, which CREATOR turns back into a null type
        // without calling valueOf.
        dest.writeString(this.type == null ? null : this.type.name());
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.genre);
        dest.writeString(this.bitRate);
    }

    /** Rebuilds items written by writeToParcel. */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads must follow writeToParcel's order exactly: uri, title, description, type, then
            // the five tags.
            final String uri = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String type = in.readString();
            // The tag reads are constructor arguments, which Java evaluates left to right, so
            // artist, album, year, genre and bitRate keep their order.
            return new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
