/*
 * Maps playlist type strings to enum constants, with a fallback chosen from the entry's uri when
 * the string is null or unknown.
 */
package com.ixderio.mp3dangdut.koplomonata;

import java.util.Locale;

/**
 * Kind of a playlist entry, parsed from the R.array.*_track_types strings: "asset" (a file in the
 * playlist's asset folder), "remote" (an http(s) audio file, streamed and cacheable), "live" (a live
 * stream) and "feed" (an RSS feed that the builder expands into tracks).
 */
public enum TrackType {
    ASSET,
    REMOTE,
    LIVE,
    FEED;

    /**
     * Is this a live stream?
     */
    public boolean isLive() {
        return this == TrackType.LIVE;
    }

    /**
     * Parses a type string, ignoring case. An unknown one is ASSET.
     */
    public static TrackType parse(final String name) {
        // With a null uri isUrl returns false, so any unknown or null name gives ASSET.
        return TrackType.parse(name, null);
    }

    /**
     * Parses a type string, ignoring case. An unknown one is REMOTE when the uri is an http(s) URL,
     * else ASSET.
     */
    static TrackType parse(final String name, final String uri) {
        if (name != null) {
            for (final TrackType type : TrackType.values()) {
                // Trimming lets padded strings match: " Live " gives LIVE.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return TrackType.isUrl(uri) ? TrackType.REMOTE : TrackType.ASSET;
    }

    /**
     * Is the uri an http or https URL (rather than a path relative to the asset folder)?
     */
    static boolean isUrl(final String uri) {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the lower-casing independent of the device locale, such as Turkish
        // dotted-i rules.
        final String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
