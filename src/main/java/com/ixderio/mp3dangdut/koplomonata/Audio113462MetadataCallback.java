/*
 * Shows loaded metadata for one item. It removes dialog 3 and resets the activity's track info. It
 * then takes the title and URL from the item and the artist, album and year from meta, rebuilds
 * the text, marks track info as showing and opens dialog 2.
 */
package com.ixderio.mp3dangdut.koplomonata;

final class Audio113462MetadataCallback implements MetadataCallback2 {
    final Audio113462 audio;
    final AudioItem item;

    Audio113462MetadataCallback(Audio113462 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        audio.removeDialog(3);
        Audio113462.resetTrackInfo(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null meta still opens the dialog, with artist, album and year left as empty strings.
        if (meta != null) {
            audio.trackInfoArtist = meta.getArtist();
            audio.trackInfoAlbum = meta.getAlbum();
            audio.trackInfoYear = meta.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoUrl = item.getUri();
        Audio113462.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        Audio113462.clearTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
