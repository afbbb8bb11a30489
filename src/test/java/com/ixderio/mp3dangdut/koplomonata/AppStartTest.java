/*
 * Resolves the launcher activity through the package manager, creates it with Robolectric, drains
 * the main looper, and prints the action bar title, every list row's title and the transport text
 * fields. The only assertion is that the list holds at least three entries, so the printed text is
 * for reading, not checking.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Starts the app in its host here: builds the activity the manifest marks as launcher, idles it and prints what
 * its screen shows. README: mvn -B -ntp test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenShowsItsTracks() throws Exception {
        // Created only for its side effects; the instance is not kept.
        new TestServices();
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Takes the first match; an empty result would fail here with an index error.
        final String name = found.get(0).activityInfo.name;
        // setup() drives the activity through create, start and resume and makes it visible.
        @SuppressWarnings("unchecked")
        final ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(
                (Class<? extends android.app.Activity>) Class.forName(name), main).setup();
        // Runs the tasks posted to the main thread during startup, so the list and text views hold
        // their loaded contents.
        ShadowLooper.idleMainLooper();
        final android.app.Activity activity = controller.get();
        final StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(name).append('\n');
        // The cast assumes the launcher is a SherlockListActivity; any other type throws
        // ClassCastException.
        out.append("Action bar: ").append(((com.actionbarsherlock.app.SherlockListActivity) activity)
                .getSupportActionBar().getTitle()).append('\n');
        final ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append("  ").append(i + 1).append(". ")
                    .append(((AudioItem) list.getAdapter().getItem(i)).getTitle()).append('\n');
        }
        out.append("Transport: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText());
        System.out.println(out);
        assertTrue(list.getAdapter().getCount() >= 3);
    }
}
