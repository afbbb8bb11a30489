package com.ixderio.mp3dangdut.koplomonata;

import android.graphics.Color;

/**
 * Parses colour strings such as "#bebebe".
 */
final class ColorParser {

    private ColorParser() {
    }

    /**
     * @throws IllegalArgumentException for a string that names no colour.
     */
    static int parse(final String color) {
        return Color.parseColor(color);
    }
}
