/*
 * Serialises a Playlist to one JSON object in app-private storage and rebuilds it from that file.
 * save writes the playlist's fields, its tracks and a savedAt timestamp. load reads the whole
 * file, parses it with fromJson and only then publishes the playlist and lastUpdated. Both methods
 * move the state from PENDING to RUNNING and on to FINISHED or FAILED. Both also poll the volatile
 * state, so a cancel from another thread stops them early and leaves CANCELLED in place. Settings
 * are not written, so a loaded playlist has none.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Saves a playlist to, or loads one from, a private JSON file, with the time it was saved. The
 * playlist manager cancels it from another thread by writing its state.
 */
public class PlaylistFileTask {

    /** Task state; written from another thread to cancel. */
    volatile TaskState state = TaskState.PENDING;

    /** Save time (System.currentTimeMillis) of the loaded file. */
    long lastUpdated;

    /** Playlist to save, or the one loaded. */
    private Playlist playlist;

    /**
     * A task that loads.
     */
    public PlaylistFileTask() {
    }

    /**
     * A task that saves this playlist.
     */
    public PlaylistFileTask(final Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return this.state == TaskState.FAILED;
    }

    public boolean isRunning() {
        return this.state == TaskState.RUNNING;
    }

    public boolean isPending() {
        return this.state == TaskState.PENDING;
    }

    /**
     * The loaded playlist (null before a successful load). The context is not needed: the file holds
     * the whole list.
     */
    public Playlist getPlaylist(final Context context) {
        return this.playlist;
    }

    /**
     * Loads the file. Throws FileNotFoundException when there is none. A file that is not a saved
     * playlist sets the state FAILED without throwing.
     */
    public void load(final Context context, final String filename) throws IOException {
        // A task cancelled before it starts does nothing and keeps its CANCELLED state.
        if (this.isCancelled()) {
            return;
        }
        this.state = TaskState.RUNNING;
        final String text;
        try {
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks. A cancel ends the loop, and the check after the stream is
                // closed discards the partial text.
                for (int n = in.read(buffer); n != -1 && !this.isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the same encoding save writes.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing file also marks the task
            // FAILED before it is rethrown.
            this.state = TaskState.FAILED;
            throw e;
        }
        if (this.isCancelled()) {
            return;
        }
        try {
            // Nothing is assigned until the file has fully parsed, so a bad file leaves
            // lastUpdated and playlist as they were.
            final JSONObject json = new JSONObject(text);
            final long savedAt = json.getLong("savedAt");
            final Playlist loaded = PlaylistFileTask.fromJson(json);
            this.lastUpdated = savedAt;
            this.playlist = loaded;
            this.state = TaskState.FINISHED;
        } catch (JSONException | IllegalArgumentException e) {
            this.state = TaskState.FAILED;
        }
    }

    /**
     * Writes the playlist and the time now to the file.
     */
    public void save(final Context context, final String filename) throws IOException {
        if (this.isCancelled()) {
            return;
        }
        this.state = TaskState.RUNNING;
        try {
            final JSONObject json = PlaylistFileTask.toJson(this.playlist);
            // savedAt is added after toJson, beside the playlist fields, and load reads it back
            // with getLong.
            json.put("savedAt", System.currentTimeMillis());
            // MODE_PRIVATE replaces any earlier file of that name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            this.state = TaskState.FINISHED;
        } catch (JSONException e) {
            this.state = TaskState.FAILED;
            // A JSON error is rethrown as IOException, so callers of save handle one exception
            // type.
            throw new IOException(e);
        } catch (IOException e) {
            this.state = TaskState.FAILED;
            throw e;
        }
    }

    private static JSONObject toJson(final Playlist playlist) throws JSONException {
        final JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so null strings are absent from the file and
        // text() reads them back as null.
        json.put("id", playlist.getId());
        json.put("title", playlist.getTitle());
        json.put("description", playlist.getDescription());
        json.put("author", playlist.getAuthor());
        if (playlist.getImage() != null) {
            json.put("image", playlist.getImage().toString());
        }
        if (playlist.getAttributes() != null) {
            json.put("attributes", new JSONObject(playlist.getAttributes()));
        }
        // Enums are stored by name(), which fromJson restores with valueOf.
        json.put("mode", playlist.getMode().name());
        json.put("repeat", playlist.getRepeat().name());
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : playlist.getTracks()) {
            final JSONObject track = new JSONObject();
            track.put("uri", item.getUri());
            track.put("title", item.getTitle());
            track.put("description", item.getDescription());
            track.put("type", item.getType().name());
            track.put("artist", item.getArtist());
            track.put("album", item.getAlbum());
            track.put("year", item.getYear());
            track.put("genre", item.getGenre());
            track.put("bitRate", item.getBitRate());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        return json;
    }

    private static Playlist fromJson(final JSONObject json) throws JSONException {
        final JSONArray array = json.getJSONArray("tracks");
        final List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject track = array.getJSONObject(i);
            // uri, title and description read back as null when absent, while the optString fields
            // read back as an empty string.
            tracks.add(new AudioItem(PlaylistFileTask.text(track, "uri"), PlaylistFileTask.text(track, "title"),
                    PlaylistFileTask.text(track, "description"), TrackType.valueOf(track.getString("type")),
                    track.optString("artist"), track.optString("album"), track.optString("year"),
                    track.optString("genre"), track.optString("bitRate")));
        }
        // Absent attributes stay null rather than becoming an empty map.
        Map<String, String> attributes = null;
        final JSONObject attrs = json.optJSONObject("attributes");
        if (attrs != null) {
            attributes = new HashMap<String, String>();
            for (final Iterator<String> keys = attrs.keys(); keys.hasNext();) {
                final String key = keys.next();
                attributes.put(key, attrs.getString(key));
            }
        }
        final String image = PlaylistFileTask.text(json, "image");
        final Playlist playlist = new Playlist(PlaylistFileTask.text(json, "id"),
                PlaylistFileTask.text(json, "title"), PlaylistFileTask.text(json, "description"),
                PlaylistFileTask.text(json, "author"), image == null ? null : Uri.parse(image),
                attributes, null, tracks);
        playlist.setMode(PlayMode.valueOf(json.getString("mode")));
        playlist.setRepeat(RepeatMode.valueOf(json.getString("repeat")));
        // A saved SHUFFLE playlist is shuffled again on load, as build does.
        if (playlist.getMode() == PlayMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * A string member, or null when it is absent.
     */
    private static String text(final JSONObject json, final String key) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null.
        return json.isNull(key) ? null : json.getString(key);
    }
}
