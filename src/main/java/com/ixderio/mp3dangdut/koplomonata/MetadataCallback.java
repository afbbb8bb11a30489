package com.ixderio.mp3dangdut.koplomonata;

/**
 * Fills the track info fields from extracted metadata and opens dialog 2. Title and genre always
 * come from the playlist item, not the metadata.
 */
final class MetadataCallback implements MetadataCallback2 {

    /**
     * Host activity.
     */
    private final Audio112689 activity;

    /**
     * Track.
     */
    private final AudioItem item;

    MetadataCallback(final Audio112689 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.getTitle();
        // Null metadata blanks artist, album and year rather than keeping earlier values.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoGenre = this.item.getGenre();
        this.activity.buildTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        // The finished task is cleared before the dialog is shown.
        this.activity.resetTrackInfoTask();
        this.activity.showDialog(2);
    }
}
