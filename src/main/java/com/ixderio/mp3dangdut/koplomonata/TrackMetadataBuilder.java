/*
 * Mutable holder that is filled through chained setters and turned into a TrackMetadata by build.
 * Strings start empty and every string setter goes through text, so a built instance never sees
 * null. Numeric fields start at zero, Java's default. build may be called more than once, each
 * time making a new instance from the current values.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Collects the fields of a TrackMetadata. Every setter returns the builder; a null string is
 * stored as "".
 */
final class TrackMetadataBuilder {

    /**
     * String fields, never null.
     */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String duration = "";
    String genre = "";

    /**
     * Stream status fields.
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    /**
     * Shared null-to-empty mapping: setArtist(null) stores an empty string rather than null.
     */
    private static String text(final String value) {
        return value != null ? value : "";
    }

    final TrackMetadataBuilder setTitle(final String title) {
        this.title = text(title);
        return this;
    }

    final TrackMetadataBuilder setArtist(final String artist) {
        this.artist = text(artist);
        return this;
    }

    final TrackMetadataBuilder setAlbum(final String album) {
        this.album = text(album);
        return this;
    }

    final TrackMetadataBuilder setYear(final String year) {
        this.year = text(year);
        return this;
    }

    final TrackMetadataBuilder setDuration(final String duration) {
        this.duration = text(duration);
        return this;
    }

    final TrackMetadataBuilder setGenre(final String genre) {
        this.genre = text(genre);
        return this;
    }

    /**
     * Numeric setters store values as given, with no range check, so negative counts pass through.
     */
    final TrackMetadataBuilder setStatus(final int status) {
        this.status = status;
        return this;
    }

    final TrackMetadataBuilder setCurrentListeners(final int count) {
        this.currentListeners = count;
        return this;
    }

    final TrackMetadataBuilder setUniqueListeners(final int count) {
        this.uniqueListeners = count;
        return this;
    }

    final TrackMetadataBuilder setPeakListeners(final int count) {
        this.peakListeners = count;
        return this;
    }

    final TrackMetadataBuilder setMaxListeners(final int count) {
        this.maxListeners = count;
        return this;
    }

    final TrackMetadataBuilder setBitrate(final int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    /**
     * Passes this builder to the constructor, which reads the fields directly; setter calls made
     * after build do not change an instance already built.
     */
    final TrackMetadata build() {
        return new TrackMetadata(this);
    }
}
