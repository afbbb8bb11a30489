/*
 * Maps a screen kind to a theme resource id by delegating to ActivityHelper.getThemeId; the kind
 * argument is ignored.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.content.Context;

/**
 * Gives the theme for a kind of screen. The app has one theme, so every kind gets it.
 */
final class ListThemeProvider {

    final int resolveTheme(final Context context, final String kind) {
        return ActivityHelper.getThemeId(context);
    }
}
