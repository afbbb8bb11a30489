/*
 * Static helpers shared by the screens. They read the manifest theme id, set the action bar's up
 * affordance, give the app label as a fallback title, and route the items of default_options_menu
 * to their activities. The class keeps no state, and the remaining theme hooks do nothing.
 */
package com.ixderio.mp3dangdut.koplomonata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme and menu helpers shared by the screens.
 */
final class ActivityHelper {

    /**
     * Private, so the helpers are reached only through the static methods.
     */
    private ActivityHelper() {
    }

    /**
     * The app's theme, as the manifest gives it (0 when none).
     */
    static int getThemeId(final Context context) {
        return context.getApplicationInfo().theme;
    }

    static void applyActionBarTheme(final ActionBar actionBar, final boolean homeAsUp, final int theme) {
        // The theme argument changes nothing that the code shows.
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeId) {
        // Does nothing: the manifest theme is already applied.
    }

    static void refreshActionBarTheme(final ActionBar actionBar, final int themeId) {
        // Does nothing: the theme does not change while the app runs.
    }

    /**
     * The app's label, used where a screen has no title of its own.
     */
    static String getThemeName(final Context context, final int themeId) {
        return context.getString(R.string.app_name);
    }

    /**
     * Starts the screen chosen from default_options_menu; false for any other item.
     */
    static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
        // Each known item id maps to one activity class, and the single startActivity call at the
        // end serves all four. For example, menu_about starts About51575 and returns true, while
        // any other id returns false so the caller can offer the item elsewhere.
        final int id = item.getItemId();
        final Class<?> screen;
        if (id == R.id.menu_audio112689) {
            screen = Audio112689.class;
        } else if (id == R.id.menu_audio113462) {
            screen = Audio113462.class;
        } else if (id == R.id.menu_audio99622) {
            screen = Audio99622.class;
        } else if (id == R.id.menu_about) {
            screen = About51575.class;
        } else {
            return false;
        }
        activity.startActivity(new Intent(activity, screen));
        return true;
    }
}
