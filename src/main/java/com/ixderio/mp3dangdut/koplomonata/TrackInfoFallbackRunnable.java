/*
 * Shows the track info dialog for an item when no metadata is available. It removes the loading
 * dialog and resets and clears the earlier info. It then takes title and genre from the item, sets
 * artist, album, year and shoutcast to empty strings, and builds the text before opening the
 * dialog.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class TrackInfoFallbackRunnable implements Runnable {

    /**
     * Master activity.
     */
    private final Audio112689 activity;

    /**
     * Selected item.
     */
    private final AudioItem item;

    TrackInfoFallbackRunnable(final Audio112689 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio112689.LOADING_TRACK_DIALOG_ID);
        Audio112689.resetTrackInfo(this.activity);
        // The dialog is cleared here, before the fields are set, whereas MetadataCallback clears
        // it after the text is built.
        Audio112689.clearTrackInfoDialog(this.activity);
        this.activity.trackTitle = this.item.getTitle();
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackInfoGenre = this.item.getGenre();
        Audio112689.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio112689.TRACK_INFO_DIALOG_ID);
    }
}
