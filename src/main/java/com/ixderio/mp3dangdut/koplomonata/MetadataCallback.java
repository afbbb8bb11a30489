/*
 * Receives the loaded metadata for one AudioItem, fills the Audio112689 track info fields and
 * opens the track info dialog. Title and genre always come from the item. Artist, album and year
 * come from the metadata, or are set to empty strings when it is null.
 */
package com.ixderio.mp3dangdut.koplomonata;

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
        this.activity.removeDialog(Audio112689.LOADING_TRACK_DIALOG_ID);
        // The reset comes before the assignments below, so it cannot wipe the values they set.
        Audio112689.resetTrackInfo(this.activity);
        this.activity.trackTitle = this.item.getTitle();
        if (metadata != null) {
            this.activity.trackArtist = metadata.getArtist();
            this.activity.trackAlbum = metadata.getAlbum();
            this.activity.trackYear = metadata.getYear();
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackInfoGenre = this.item.getGenre();
        Audio112689.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audio112689.clearTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio112689.TRACK_INFO_DIALOG_ID);
    }
}
