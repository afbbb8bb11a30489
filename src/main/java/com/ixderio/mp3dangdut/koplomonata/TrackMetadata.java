/*
 * Snapshot of a builder's values, copied field by field at construction, so later builder changes
 * do not reach it. Text fields arrive from the builder already turned into empty strings when
 * null. The listener and bitrate fields stay zero unless a stream's values were set. Each value is
 * read through a plain getter, and nothing can change an instance after it is built.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Immutable track information: the tags of an audio file, or the status line of a live stream.
 * Strings are never null. Made by TrackMetadataBuilder.
 */
final class TrackMetadata {

    /**
     * The one shared empty instance; callers compare against it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    /**
     * Song title: the title tag of a file, or the current song of a stream.
     */
    private final String songTitle;

    /**
     * Artist.
     */
    private final String artist;

    /**
     * Album.
     */
    private final String album;

    /**
     * Year.
     */
    private final String year;

    /**
     * Stream status, non-zero when the source is online.
     */
    private final int status;

    /**
     * Listener counts of a stream.
     */
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;

    /**
     * Stream bitrate in kbit/s.
     */
    private final int bitrate;

    /**
     * Copies only these ten fields. A builder may be reused afterwards without affecting this
     * instance, because strings are immutable and the rest are primitives.
     */
    TrackMetadata(final TrackMetadataBuilder builder) {
        this.songTitle = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.status = builder.status;
        this.currentListeners = builder.currentListeners;
        this.uniqueListeners = builder.uniqueListeners;
        this.peakListeners = builder.peakListeners;
        this.maxListeners = builder.maxListeners;
        this.bitrate = builder.bitrate;
    }

    /**
     * Built once during class initialization from a fresh builder, so all its strings are empty
     * and all counts are zero; every call returns that same object.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    final String getSongTitle() {
        return this.songTitle;
    }

    final String getArtist() {
        return this.artist;
    }

    final String getAlbum() {
        return this.album;
    }

    final String getYear() {
        return this.year;
    }

    final int getStatus() {
        return this.status;
    }

    final int getCurrentListeners() {
        return this.currentListeners;
    }

    final int getUniqueListeners() {
        return this.uniqueListeners;
    }

    final int getPeakListeners() {
        return this.peakListeners;
    }

    final int getMaxListeners() {
        return this.maxListeners;
    }

    final int getBitrate() {
        return this.bitrate;
    }
}
