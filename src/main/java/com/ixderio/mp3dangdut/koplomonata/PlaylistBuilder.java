/*
 * Assembles a Playlist from loose settings, a list of ready tracks and four parallel string
 * arrays, expanding feed entries by fetching and parsing RSS. Setters only record values; all work
 * happens in build(). build() copies the ready tracks, walks the arrays in order, then creates the
 * Playlist and applies mode, repeat and owner. The volatile state field is what other threads
 * touch: cancel() sets it, and build() polls it between entries and before creating the result.
 * Asset feeds need the static application context, so init or the Context constructor must run
 * before a manager-built playlist with an asset feed is built.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds a Playlist from four parallel string arrays (files, titles, descriptions, types), one
 * entry a track. A "feed" entry is an RSS feed (an asset file relative to the playlist's folder, or
 * an http(s) URL) whose items with an audio enclosure become tracks. Screens build at once with
 * new PlaylistBuilder(Context); the playlist managers build on their worker thread with
 * new PlaylistBuilder(id, title), and may cancel the build from another thread.
 */
public class PlaylistBuilder {

    /** Application context for reading asset feeds; set by init or by the screen constructor. */
    private static Context appContext;

    /** Task state; cancel() writes it from another thread. */
    private volatile TaskState state = TaskState.PENDING;

    /** Fields of the playlist to build. */
    private String id, title, description, author, owner;
    private Uri image;
    private Map<String, String> attributes;
    private Bundle settings;
    /**
     * Applied after the Playlist is created; SHUFFLE also shuffles the finished list.
     */
    private PlayMode mode = PlayMode.SEQUENTIAL;
    private RepeatMode repeat = RepeatMode.OFF;

    /** How entries are expanded; only AUTOMATIC exists, and nothing reads it back. */
    private ExpandMode source = ExpandMode.AUTOMATIC;

    /** Tracks taken as they are, before those from the arrays. */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /** Parallel resource arrays; null when none were given. */
    private String[] files, titles, descriptions, types;

    /**
     * Screen use: a builder that is run at once.
     */
    public PlaylistBuilder(final Context context) {
        // The context is stored statically, so it serves every later builder, including manager
        // builders that never receive one.
        PlaylistBuilder.init(context);
    }

    /**
     * Manager use: a builder for the playlist with this id and title.
     */
    public PlaylistBuilder(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Keeps the application context, from which asset feeds are read.
     */
    static void init(final Context context) {
        // Only the application context is kept, so the static field does not hold on to an
        // Activity. Each call replaces the previous context.
        PlaylistBuilder.appContext = context.getApplicationContext();
    }

    public PlaylistBuilder setId(final String id) {
        this.id = id;
        return this;
    }

    /**
     * Reads the four parallel arrays of the tracks.
     */
    public PlaylistBuilder setResources(final Context ctx, final int filesResId, final int titlesResId,
            final int descriptionsResId, final int typesResId) {
        final Resources res = ctx.getResources();
        // All four arrays are read here, before build is ever called; getStringArray throws
        // Resources.NotFoundException for an unknown id.
        return this.withTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    public PlaylistBuilder setSource(final ExpandMode source) {
        this.source = source;
        return this;
    }

    public PlaylistBuilder setMode(final PlayMode mode) {
        this.mode = mode;
        return this;
    }

    public PlaylistBuilder setRepeat(final RepeatMode repeat) {
        this.repeat = repeat;
        return this;
    }

    public PlaylistBuilder setOwner(final String owner) {
        this.owner = owner;
        return this;
    }

    public PlaylistBuilder withDescription(final String description) {
        this.description = description;
        return this;
    }

    /** Author. */
    public PlaylistBuilder with(final String author) {
        this.author = author;
        return this;
    }

    /** Image. */
    public PlaylistBuilder with(final Uri image) {
        this.image = image;
        return this;
    }

    /** Tracks kept as they are (null adds none). */
    public PlaylistBuilder with(final List<AudioItem> tracks) {
        if (tracks != null) {
            // Repeated calls add to the earlier tracks rather than replace them.
            this.tracks.addAll(tracks);
        }
        return this;
    }

    /** Attributes. */
    public PlaylistBuilder with(final Map<String, String> attributes) {
        // Stored by reference, so changes the caller makes to the map before build() show up in
        // the result.
        this.attributes = attributes;
        return this;
    }

    /** Settings. */
    public PlaylistBuilder with(final Bundle settings) {
        this.settings = settings;
        return this;
    }

    /**
     * The four parallel arrays of the tracks to add, one entry a track.
     */
    public PlaylistBuilder withTracks(final String[] files, final String[] titles,
            final String[] descriptions, final String[] types) {
        // The arrays are only stored here. Their lengths are checked in build, where a mismatch
        // shows up as a null result.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public boolean isRunning() {
        return this.state == TaskState.RUNNING;
    }

    public boolean isPending() {
        return this.state == TaskState.PENDING;
    }

    public boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    public void cancel() {
        this.state = TaskState.CANCELLED;
    }

    /**
     * Builds the playlist: the given tracks, then one track per array entry, each feed entry
     * expanded into its tracks. Null when the arrays differ in length, a feed cannot be read, or
     * the build is cancelled. Without arrays the list has only the given tracks.
     */
    public Playlist build() {
        // A builder cancelled before it starts returns null without touching its state, so it
        // stays CANCELLED.
        if (this.isCancelled()) {
            return null;
        }
        this.state = TaskState.RUNNING;
        // Works on a copy, so the tracks list is unchanged and a second build starts from the same
        // tracks.
        final List<AudioItem> items = new ArrayList<AudioItem>(this.tracks);
        if (this.files != null) {
            final int count = this.files.length;
            // files sets the reference length. With 3 files and 2 types the check fails, the state
            // becomes FAILED and no entry is processed.
            if (this.titles == null || this.descriptions == null || this.types == null
                    || this.titles.length != count || this.descriptions.length != count
                    || this.types.length != count) {
                this.state = TaskState.FAILED;
                return null;
            }
            // Cancellation is polled once per entry, so a feed already being read runs to
            // completion before the loop stops.
            for (int i = 0; i < count && !this.isCancelled(); i++) {
                // TrackType.parse gets both the declared type and the file. Only a FEED result
                // triggers expansion; every other type becomes one track with the array's title
                // and description.
                final TrackType type = TrackType.parse(this.types[i], this.files[i]);
                if (type != TrackType.FEED) {
                    items.add(new AudioItem(this.files[i], this.titles[i], this.descriptions[i], type));
                } else {
                    try {
                        // A feed contributes its own titles and descriptions; the array's title
                        // and description for this entry are not used.
                        items.addAll(this.readFeed(this.files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // One unreadable feed fails the whole build rather than skipping that
                        // entry, and the tracks gathered so far are discarded.
                        this.state = TaskState.FAILED;
                        return null;
                    }
                }
            }
        }
        // Catches a cancel that arrived during the last entry, or while there were no arrays, so
        // no playlist is returned after cancel.
        if (this.isCancelled()) {
            return null;
        }
        final Playlist playlist = new Playlist(this.id, this.title, this.description, this.author,
                this.image, this.attributes, this.settings, items);
        playlist.setMode(this.mode);
        playlist.setRepeat(this.repeat);
        playlist.owner = this.owner;
        // Shuffle runs after setMode and setRepeat, on the complete item list, ready tracks
        // included.
        if (this.mode == PlayMode.SHUFFLE) {
            playlist.shuffle();
        }
        this.state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * Reads an RSS feed: an http(s) URL over the network, else an asset in the playlist's folder.
     */
    private List<AudioItem> readFeed(final String file) throws IOException, XmlPullParserException {
        if (TrackType.isUrl(file)) {
            final HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
            try {
                // Integer division keeps the hundreds digit. So 200 and 206 give 2 and pass, while
                // 404 gives 4 and throws.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                }
                return PlaylistBuilder.parseFeed(connection.getInputStream());
            } finally {
                // The stream is parsed inside the try, so disconnect runs only after parsing
                // finishes or fails.
                connection.disconnect();
            }
        }
        // Without init or a screen builder the assets cannot be reached, and the IOException makes
        // build return null.
        if (PlaylistBuilder.appContext == null) {
            throw new IOException("No context to read the feed asset " + file);
        }
        final String folder = Playlist.folderOf(this.id);
        final InputStream in = PlaylistBuilder.appContext.getAssets().open(
                folder.length() > 0 ? folder + "/" + file : file);
        try {
            return PlaylistBuilder.parseFeed(in);
        } finally {
            in.close();
        }
    }

    /**
     * Each RSS item with an audio enclosure becomes a track with the item's title and description:
     * an asset track when the enclosure URL is relative, a remote one when it is absolute.
     */
    private static List<AudioItem> parseFeed(final InputStream in) throws IOException, XmlPullParserException {
        final List<AudioItem> items = new ArrayList<AudioItem>();
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding leaves detecting the encoding to the parser.
        parser.setInput(in, null);
        boolean inItem = false;
        String title = "", description = "", url = null;
        // getName is null for text events, so only the START_TAG and END_TAG branches below ever
        // match a name.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            final String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name)) {
                    // Each item starts with cleared fields, so values never carry over from the
                    // previous item.
                    inItem = true;
                    title = "";
                    description = "";
                    url = null;
                } else if (inItem && "title".equals(name)) {
                    // nextText consumes up to the matching end tag, so the loop's next event comes
                    // after this element.
                    title = parser.nextText().trim();
                } else if (inItem && "description".equals(name)) {
                    description = parser.nextText().trim();
                } else if (inItem && "enclosure".equals(name)) {
                    final String type = parser.getAttributeValue(null, "type");
                    // Non-audio enclosures are ignored. If an item has several audio enclosures,
                    // the last one's url wins.
                    if (type != null && type.startsWith("audio/")) {
                        url = parser.getAttributeValue(null, "url");
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                inItem = false;
                // An item without an audio enclosure adds nothing, so a feed can yield fewer
                // tracks than items, or none. A url such as "ep1.mp3" that TrackType.isUrl rejects
                // becomes an ASSET track.
                if (url != null) {
                    items.add(new AudioItem(url, title, description,
                            TrackType.isUrl(url) ? TrackType.REMOTE : TrackType.ASSET));
                }
            }
        }
        return items;
    }
}
