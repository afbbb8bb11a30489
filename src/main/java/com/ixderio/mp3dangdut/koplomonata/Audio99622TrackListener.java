/*
 * Playback listener bound to one item. When the track is ready it passes the item and its metadata
 * to postTrackInfo. Load errors -1 and -3 store the failing URL in lastBadHtml.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class Audio99622TrackListener implements PlaybackListener {
    final Audio99622 audio;
    final AudioItem item;

    Audio99622TrackListener(Audio99622 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackReady(TrackMetadata trackData) {
        audio.postTrackInfo(item, trackData);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                return;
            // Every other error code is ignored, leaving lastBadHtml unchanged.
            default:
                return;
        }
    }
}
