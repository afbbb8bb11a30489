package com.ixderio.mp3dangdut.koplomonata;

/**
 * Shows the info dialog with only the item's title and genre. Artist, album, year and shoutcast
 * are blanked.
 */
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
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // The task is cleared here too, so a later request starts fresh.
        this.activity.resetTrackInfoTask();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoGenre = this.item.getGenre();
        this.activity.buildTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
