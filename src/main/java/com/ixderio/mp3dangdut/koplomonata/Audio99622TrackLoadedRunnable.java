/*
 * Carries an item and its metadata into a later run. The run removes dialog 3 and leaves the field
 * filling to the activity's setTrackInfo. It then rebuilds the text and sets showingTrackInfo
 * before opening the dialog.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class Audio99622TrackLoadedRunnable implements Runnable {
    final Audio99622 audio;
    final AudioItem item;
    final TrackMetadata info;

    Audio99622TrackLoadedRunnable(Audio99622 audio, AudioItem item, TrackMetadata trackData) {
        this.audio = audio;
        this.item = item;
        this.info = trackData;
    }

    /**
     * Fills the track info from trackData and shows dialog 2.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setTrackInfo(item, info);
        Audio99622.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
