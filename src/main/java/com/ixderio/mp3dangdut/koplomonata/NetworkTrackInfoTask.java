/*
 * Fetches a live stream's status page off the UI thread and turns it into a TrackMetadata.
 * doInBackground derives the page address from the stream URL, downloads the body and hands it to
 * parse; every failure goes through fail, which reports a code to the listener from the background
 * thread and yields the empty metadata. onPostExecute then passes the result to the listener on
 * the UI thread unless the task was cancelled.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live Shoutcast (v1) stream from its status page, <stream base>/7.html,
 * whose body is "curlisteners,status,peak,max,unique,bitrate,songtitle". Errors reach
 * onLoadError, and are always followed by onTrackReady(TrackMetadata.empty()) so the waiting
 * dialog closes.
 */
final class NetworkTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

    /**
     * Connect and read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Receiver.
     */
    private PlaybackListener listener;

    NetworkTrackInfoTask(final PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(final String... url) {
        final HttpURLConnection connection;
        try {
            // The status page sits at the root of the stream's host and port.
            final URL stream = new URL(url[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Shoutcast serves the page, not the audio, only to a browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A refused or timed-out connection throws here and lands in the -1 branch.
            connection.connect();
        } catch (final IOException ioe) {
            // Malformed or unreachable address.
            return this.fail(url[0], -1);
        }

        try {
            // Any status other than 200 counts as a bad page, code -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return this.fail(url[0], -3);
            }
            final TrackMetadata metadata = parse(read(connection.getInputStream()));
            // A body that is not a status page is reported the same way as a bad status code.
            return metadata != null ? metadata : this.fail(url[0], -3);
        } catch (final IOException ioe) {
            // A read failure after connecting, e.g. a read timeout, gives -2.
            return this.fail(url[0], -2);
        } finally {
            connection.disconnect();
        }
    }

    private TrackMetadata fail(final String url, final int code) {
        // Read once into a local, so the null check and the call see the same value.
        final PlaybackListener receiver = this.listener;
        if (receiver != null) {
            receiver.onLoadError(url, code);
        }
        return TrackMetadata.empty();
    }

    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Returns the metadata of a status page, or null when the page is not one.
     */
    private static TrackMetadata parse(final String page) {
        // The lower-cased copy is only used to find the tags; fields are cut from the original, so
        // the title keeps its case.
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title is last and may itself contain commas.
        final String[] fields = page.substring(start + 6, end).split(",", 7);
        // Fewer than seven fields means the body has another form.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Numeric fields are trimmed; the title is kept as sent, spaces included.
            return new TrackMetadataBuilder()
                    .setCurrentListeners(Integer.parseInt(fields[0].trim()))
                    .setStatus(Integer.parseInt(fields[1].trim()))
                    .setPeakListeners(Integer.parseInt(fields[2].trim()))
                    .setMaxListeners(Integer.parseInt(fields[3].trim()))
                    .setUniqueListeners(Integer.parseInt(fields[4].trim()))
                    .setBitrate(Integer.parseInt(fields[5].trim()))
                    .setTitle(fields[6])
                    .build();
        } catch (final NumberFormatException nfe) {
            // One non-numeric count rejects the whole page rather than leaving a field at a
            // default.
            return null;
        }
    }

    @Override
    protected final void onCancelled() {
        // Runs instead of onPostExecute after a cancel; clearing the field drops the task's
        // reference to the listener.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(final TrackMetadata metadata) {
        // Delivers only when the task was not cancelled and a listener remains.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onTrackReady(metadata);
        }
    }
}
