/*
 * Shows dialog 2 for an item that has no metadata. After removing dialog 3 and clearing the
 * previous track info and dialog, it sets the title and URL from the item and empties artist,
 * album, year and shoutcast. It then rebuilds the text and marks track info as showing.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class Audio113462TrackInfoRunnable implements Runnable {
    final Audio113462 audio;
    final AudioItem item;

    Audio113462TrackInfoRunnable(Audio113462 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio113462.resetTrackInfo(audio);
        Audio113462.clearTrackInfoDialog(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getUri();
        Audio113462.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
