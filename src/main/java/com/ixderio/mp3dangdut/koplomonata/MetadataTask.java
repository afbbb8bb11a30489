/*
 * Reads tag metadata from an audio asset on a background thread with MediaMetadataRetriever and
 * gives a TrackMetadata to a listener on the main thread. Only the first descriptor passed to
 * execute is used. A null descriptor or a caught read failure gives TrackMetadata.empty() instead.
 * A cancel drops the listener, so no result is delivered after cancellation.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Extracts track metadata from an asset file descriptor.
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoTask {

    /**
     * Receiver.
     */
    private MetadataCallback2 listener;

    /**
     * Creates instance and attaches listener.
     *
     * @param listener Callback.
     */
    public MetadataTask(final MetadataCallback2 listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(final AssetFileDescriptor... fd) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        if (fd[0] != null) {
            try {
                // Start offset and length limit reading to this asset's part of the file
                // descriptor. Artist falls back to the album-artist tag when the artist tag is
                // missing. Every other field is passed as the raw extracted string, which can be
                // null.
                final AssetFileDescriptor afd = fd[0];
                // Set the data source.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                // Extract the metadata.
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
            } catch (final IllegalArgumentException iae) {
                // IllegalArgumentException must be caught before RuntimeException, which it
                // extends; in the other order the code would not compile. Both are logged and lead
                // to the empty result.
                iae.printStackTrace();
            } catch (final RuntimeException rte) {
                rte.printStackTrace();
            } finally {
                // The retriever is released after success or failure, once the return value has
                // been built.
                release(retriever);
            }
        }

        // Reached for a null descriptor or after a caught exception.
        return TrackMetadata.empty();
    }

    /**
     * Releases a retriever; since API 29 release() declares an IOException, which is only logged.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (final IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener also drops the reference to the callback and whatever it holds,
        // such as an activity.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata metadata) {
        // AsyncTask already calls onCancelled instead of this method after a cancel; the two
        // checks are a second guard before delivery.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
