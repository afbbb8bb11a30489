/*
 * Holds a playlist's fixed metadata and track list together with mutable playback state. The
 * tracks are copied at construction, and order is sized to that copy as the identity permutation;
 * shuffle only reorders it in place. advance and previous turn the current list index into a
 * position of the play order with positionOf, step one position, and map back through indexAt,
 * while moveTo applies the repeat mode at either end. The mode can change at any time, because
 * only indexAt and positionOf consult it.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), a play mode, a repeat mode and the
 * player's state. The screens and the player service share one object, so the service writes the
 * index and state back into it.
 */
public class Playlist {

    /** Random source for shuffling. */
    private static final Random RANDOM = new Random();

    /** Id, e.g. "Audio112689/playlist_540117_574534_112689"; the part before '/' is the asset folder. */
    private final String id;

    /** Title, description and author (may be null). */
    private final String title, description, author;

    /** Image (may be null). */
    private final Uri image;

    /** Free attributes and settings (may be null). */
    private final Map<String, String> attributes;
    private final Bundle settings;

    /** Tracks in list order. */
    private final List<AudioItem> tracks;

    /** Play order for SHUFFLE: a permutation of the list indices. Shuffled in place. */
    private final int[] order;

    /** Current list index, -1 when none. */
    private int currentIndex = -1;

    /**
     * A new list plays in list order until setMode is called.
     */
    private PlayMode mode = PlayMode.SEQUENTIAL;
    /**
     * Without repeat, advance stops at the last track and previous at the first.
     */
    private RepeatMode repeat = RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;

    /** Class name of the screen that built the list. */
    String owner;

    /**
     * The track list is copied, so later changes to the caller's list cannot put it out of step
     * with order; order starts as the identity, e.g. three tracks give {0, 1, 2}.
     */
    Playlist(final String id, final String title, final String description, final String author,
            final Uri image, final Map<String, String> attributes, final Bundle settings,
            final List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.image = image;
        this.attributes = attributes;
        this.settings = settings;
        this.tracks = new ArrayList<AudioItem>(tracks);
        this.order = new int[this.tracks.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /**
     * Does any entry of the types array name a feed? Such a list is expanded by the playlist
     * manager off the UI thread (and saved); any other list is built at once. Only the types are
     * needed to tell, so the files array is not read.
     */
    static boolean hasResources(final Context ctx, final int typesResId, final int filesResId) {
        // Reads the whole types array from resources; the first entry that parses as FEED ends the
        // scan.
        for (final String type : ctx.getResources().getStringArray(typesResId)) {
            if (TrackType.parse(type) == TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before isIdentical. Does nothing: there is no state to verify.
     */
    static void verifyState() {
    }

    /**
     * Asset folder of a playlist id: the text before the first '/', or "" when there is none.
     */
    static String folderOf(final String id) {
        // A null id is treated as having no slash; e.g. "A/b/c" gives "A" and "abc" gives "".
        final int slash = id == null ? -1 : id.indexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getAuthor() {
        return this.author;
    }

    public Uri getImage() {
        return this.image;
    }

    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    public Bundle getSettings() {
        return this.settings;
    }

    public List<AudioItem> getTracks() {
        return this.tracks;
    }

    /**
     * Asset folder of the tracks, e.g. "Audio112689".
     */
    public String getFolder() {
        return Playlist.folderOf(this.id);
    }

    public int size() {
        return this.tracks.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.tracks.size();
    }

    /**
     * Item at the index, or null when the index is out of range.
     */
    public AudioItem getItem(final int index) {
        return this.isValidIndex(index) ? this.tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * No range check: any value is stored, and advance and previous treat an out-of-range index,
     * such as -1, as no current track.
     */
    public void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    /**
     * Uri of item i (its audio-cache key), or null when out of range.
     */
    public String getTrackUri(final int index) {
        final AudioItem item = this.getItem(index);
        return item == null ? null : item.getUri();
    }

    /**
     * Index of this very item, -1 when it is not in the list.
     */
    public int indexOf(final AudioItem item) {
        return this.tracks.indexOf(item);
    }

    /**
     * Index of the first item with this uri, -1 when none.
     */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < this.tracks.size(); i++) {
            // A null uri never matches, so indexOfUri(null) returns -1.
            if (uri != null && uri.equals(this.tracks.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    public boolean isPlayingAt(final int index) {
        // Compares indices only, so isPlayingAt(-1) is true when no track is current.
        return index == this.currentIndex;
    }

    public PlayMode getMode() {
        return this.mode;
    }

    public void setMode(final PlayMode mode) {
        // Switching modes keeps the current index; the next advance finds that index's position in
        // the newly chosen order.
        this.mode = mode;
    }

    public RepeatMode getRepeat() {
        return this.repeat;
    }

    public void setRepeat(final RepeatMode repeat) {
        this.repeat = repeat;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public void setState(final PlaybackState state) {
        this.state = state;
    }

    /**
     * The same logical playlist (same id), whatever its content. False for null.
     */
    public boolean isSameAs(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /**
     * The same id and the same track uris in the same order.
     */
    public boolean isIdentical(final Playlist other) {
        // Sizes are compared first, so the loop stays within other.tracks.
        if (!this.isSameAs(other) || other.size() != this.size()) {
            return false;
        }
        for (int i = 0; i < this.tracks.size(); i++) {
            // Compared pairwise by AudioItem.areSame, position by position.
            if (!AudioItem.areSame(this.tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Do both lists use one play order, so that shuffling one reorders both?
     */
    public boolean sharesOrderWith(final Playlist other) {
        // Compares the order arrays by reference, not by content.
        return other == this || (other != null && other.order == this.order);
    }

    /**
     * Should this list be replaced by the other: the same playlist held as another object (the
     * service's, which carries the current track and state)?
     */
    public boolean needsUpdateFrom(final Playlist other) {
        // False for the same object, so a list is never replaced by itself.
        return other != this && this.isSameAs(other);
    }

    /**
     * Makes a new random play order holding every track once. The current item stays current and
     * comes first in the new order, so every other track plays after it.
     */
    public void shuffle() {
        // Fisher-Yates: each step swaps slot i with a random slot in 0..i, giving every
        // permutation an equal chance.
        for (int i = this.order.length - 1; i > 0; i--) {
            final int j = Playlist.RANDOM.nextInt(i + 1);
            final int swap = this.order[i];
            this.order[i] = this.order[j];
            this.order[j] = swap;
        }
        // The current index, when found at position 1 or later, swaps with position 0; e.g. order
        // {2, 0, 1} with current 1 becomes {1, 0, 2}. With current -1, or already first, nothing
        // moves.
        for (int i = 1; i < this.order.length; i++) {
            if (this.order[i] == this.currentIndex) {
                this.order[i] = this.order[0];
                this.order[0] = this.currentIndex;
                break;
            }
        }
    }

    /**
     * Moves the cursor to the next track of the play order. ALL_TRACKS wraps at the end; otherwise
     * the cursor stays at the last track and false is returned. A finished track under ONE_TRACK
     * keeps its index (to be replayed). With no current track, the first of the play order is taken.
     */
    public boolean advance(final AdvanceReason reason) {
        // An empty list has no track to move to.
        if (this.tracks.isEmpty()) {
            return false;
        }
        // Also -1 when currentIndex is out of range, e.g. -1 after a reset.
        final int position = this.positionOf(this.currentIndex);
        if (position < 0) {
            // Takes position 0 of the play order: list index 0 in SEQUENTIAL, order[0] in SHUFFLE.
            this.currentIndex = this.indexAt(0);
            return true;
        }
        // Only a COMPLETED track repeats; any other reason moves on under ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && this.repeat == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Past the end, moveTo decides between wrapping and stopping.
        return this.moveTo(position + 1);
    }

    /**
     * Moves the cursor to the previous track of the play order. ALL_TRACKS wraps at the start;
     * otherwise the cursor stays at the first track and false is returned. With no current track,
     * the first of the play order is taken.
     */
    public boolean previous() {
        if (this.tracks.isEmpty()) {
            return false;
        }
        final int position = this.positionOf(this.currentIndex);
        if (position < 0) {
            this.currentIndex = this.indexAt(0);
            return true;
        }
        // Before the start, moveTo decides between wrapping and stopping.
        return this.moveTo(position - 1);
    }

    /**
     * Moves the cursor to a position of the play order, wrapping under ALL_TRACKS.
     */
    private boolean moveTo(int position) {
        final int size = this.tracks.size();
        // Callers step one position at a time, so an out-of-range position is one past either end.
        if (position < 0 || position >= size) {
            if (this.repeat != RepeatMode.ALL_TRACKS) {
                // The cursor is left unchanged, so the caller sees false and the same track stays
                // current.
                return false;
            }
            // Adding size first keeps the result non-negative: with 5 tracks, -1 becomes 4 and 5
            // becomes 0.
            position = (position + size) % size;
        }
        this.currentIndex = this.indexAt(position);
        return true;
    }

    /**
     * List index at a position of the play order.
     */
    private int indexAt(final int position) {
        // In SEQUENTIAL, positions and list indices coincide.
        return this.mode == PlayMode.SHUFFLE ? this.order[position] : position;
    }

    /**
     * Position of a list index in the play order, -1 when the index is not valid.
     */
    private int positionOf(final int index) {
        if (!this.isValidIndex(index)) {
            return -1;
        }
        if (this.mode != PlayMode.SHUFFLE) {
            return index;
        }
        // Linear search; order holds each valid index exactly once, so the first match is the only
        // one.
        for (int i = 0; i < this.order.length; i++) {
            if (this.order[i] == index) {
                return i;
            }
        }
        // Not reached while order stays a permutation of the valid indices.
        return -1;
    }
}
