/*
 * Implementations must handle onLoadError and onTrackReady arriving for the same lookup, since a
 * failure triggers both.
 */
package com.ixderio.mp3dangdut.koplomonata;

/**
 * Receives the status of a live stream from NetworkTrackInfoTask, possibly off the UI thread.
 */
interface PlaybackListener {

    void onTrackReady(TrackMetadata metadata);

    /**
     * @param url The stream address.
     * @param code -1 bad or unreachable address, -2 read error, -3 bad status page.
     */
    void onLoadError(String url, int code);
}
