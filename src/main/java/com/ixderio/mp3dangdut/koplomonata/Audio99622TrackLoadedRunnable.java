package com.ixderio.mp3dangdut.koplomonata;

final class Audio99622TrackLoadedRunnable implements Runnable {
    final Audio99622 audio;
    final AudioItem item;
    final TrackData callback;

    Audio99622TrackLoadedRunnable(Audio99622 audio, AudioItem item, TrackData trackData) {
        this.audio = audio;
        this.item = item;
        this.callback = trackData;
    }

    /**
     * Fills the track info from trackData and shows dialog 2. Only then does it start loading the
     * stream for the item's key.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio99622.applyTrackData(audio, item, callback);
        Audio99622.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio99622.loadStream(audio, item.getKey());
    }
}
