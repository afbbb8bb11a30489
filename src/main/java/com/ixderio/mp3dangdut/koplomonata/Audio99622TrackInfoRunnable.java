/*
 * Shows dialog 2 for an item that has no metadata. After removing dialog 3 and clearing the
 * previous track info and dialog, it sets the title and URL from the item and empties artist,
 * album, year and shoutcast. It then rebuilds the text and marks track info as showing.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class Audio99622TrackInfoRunnable implements Runnable {
    final Audio99622 audio;
    final AudioItem item;

    Audio99622TrackInfoRunnable(Audio99622 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio99622.resetTrackInfo(audio);
        Audio99622.clearTrackInfoDialog(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getUri();
        Audio99622.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
