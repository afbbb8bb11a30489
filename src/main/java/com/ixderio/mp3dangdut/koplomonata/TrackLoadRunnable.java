package com.ixderio.mp3dangdut.koplomonata;

final class TrackLoadRunnable implements Runnable {

    /**
     * Host activity.
     */
    private final Audio112689 activity;

    /**
     * Selected item.
     */
    private final AudioItem item;

    /**
     * Info.
     */
    private final TrackMetadata info;

    TrackLoadRunnable(final Audio112689 activity, final AudioItem item, final TrackMetadata info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first, then fills and builds the info text before showing dialog 2.
        this.activity.removeDialog(Audio112689.LOADING_TRACK_DIALOG_ID);
        this.activity.setTrackInfo(this.item, this.info);
        Audio112689.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio112689.TRACK_INFO_DIALOG_ID);
    }
}
