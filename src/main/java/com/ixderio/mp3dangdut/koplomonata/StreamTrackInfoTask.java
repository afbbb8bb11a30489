/*
 * Reads the tags of a network audio file off the main thread. doInBackground points a
 * MediaMetadataRetriever at the URL and copies its tags into a TrackMetadata. onPostExecute then
 * hands that result to the listener on the main thread. Every failure path yields
 * TrackMetadata.empty() instead of an exception.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Extracts track metadata from a remote audio file, given its URL.
 */
final class StreamTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

    /**
     * Receiver.
     */
    private MetadataCallback2 listener;

    StreamTrackInfoTask(final MetadataCallback2 listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(final String... url) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // Only the first URL is used. A null one skips the retriever call and gives the empty
        // result.
        if (url[0] != null) {
            try {
                // The map overload takes a network URL with request headers; here the map is
                // empty, so no extra headers are sent.
                retriever.setDataSource(url[0], new HashMap<String, String>());
                // Artist falls back to the album artist when the artist tag is missing, so
                // extractMetadata is called twice for it. Other fields pass on whatever the
                // retriever returns, null included.
                return new TrackMetadataBuilder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (final RuntimeException rte) {
                // An unreadable source gives the empty result, as in MetadataTask.
                rte.printStackTrace();
            } finally {
                // Runs on both the success and the failure path, after the return value has been
                // built.
                MetadataTask.release(retriever);
            }
        }

        return TrackMetadata.empty();
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means a later onPostExecute cannot reach it.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata metadata) {
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
