package com.ixderio.mp3dangdut.koplomonata;

final class TrackPlaybackListener implements PlaybackListener {

    /**
     * Host activity.
     */
    private final Audio112689 activity;
    
    /**
     * Track item.
     */
    private final AudioItem item;

    TrackPlaybackListener(final Audio112689 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackReady(final TrackMetadata info) {
        // Track info is passed on together with the item this listener was made for.
        this.activity.postTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadError(final String errorURL, final int errorCode) {
        // Codes -3 and -1 record the failing URL in lastHtml. All other codes change nothing.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastHtml = errorURL;
                break;
            default:
        }
    }
}
