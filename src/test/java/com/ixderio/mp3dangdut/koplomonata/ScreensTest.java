/*
 * Drives the app's list screens and its About screen as a user would, checking track lists, row
 * state icons, the menus, sharing and the shared screen setup. Every test first makes each media
 * player report a 60-second track, then builds a TestServices that binds the app's audio and cache
 * services. Taps and clicks only queue intents until services.deliver() runs them, so each action
 * that should change playback is followed by deliver() before anything is asserted. open() builds
 * a screen and flushes its posted work, and row(), menuOf() and sharedText() read state back from
 * the layout, the ActionBarSherlock menu and the last started activity.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

/**
 * Issue 7: the screens as a user drives them: Audio99622, About, the default menu, list rows, share
 * and the screen setup.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Fresh for each test; its audio field is the same service the screens bind to, so assertions
     * on it see what the taps did.
     */
    private TestServices services;

    @Before
    public void setUp() {
        // Every data source reports a 60000 ms duration and no preparation delay, so players can
        // prepare and start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Built before any screen opens, so that screen's bindService calls find the binders
        // TestServices registers.
        this.services = new TestServices();
    }

    private <T extends Activity> T open(final Class<T> screen) {
        // setup() takes the screen through create, start and resume; idling afterwards runs what
        // it posted meanwhile, such as the service connection callbacks.
        final T activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps a row, as the user does. */
    private static void tap(final SherlockListActivity activity, final int position) {
        final ListView list = activity.getListView();
        // The position doubles as the row id; performItemClick calls the list's item click
        // listener directly, with no touch events.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** A row as the list lays it out now. */
    private View row(final SherlockListActivity activity, final int position) {
        final ListView list = activity.getListView();
        // Forcing an exact 480x800 measure and layout makes the adapter build its rows again, so
        // the child returned reflects the current playing state rather than a stale or missing
        // view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private String sharedText(final Activity activity) {
        // Takes the oldest started activity not yet consumed, so each call pairs with the one
        // share that preceded it.
        final Intent sent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen's ABS options menu (the shadow's getOptionsMenu() is null under ABS). */
    private static Menu menuOf(final Activity activity) {
        // getSherlock and its mMenu field are reached by reflection to get the menu the screen's
        // ActionBarSherlock helper built.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
    }

    @Test
    public void audio99622ListsItsTracksAndPlaysATappedRow() {
        final Audio99622 activity = open(Audio99622.class);
        final ListView list = activity.getListView();
        // The list holds three tracks; rows 0 and 2 are checked by title and row 1 is the one
        // tapped below.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Night Tone", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Late Tone", ((AudioItem) list.getAdapter().getItem(2)).getTitle());

        tap(activity, 1);
        // The tap only sends a play intent; deliver() hands it to the AudioService and runs the
        // looper so playback and the screen's controls update.
        this.services.deliver();
        assertTrue(this.services.audio.isPlaying());
        assertEquals("Midnight Tone", this.services.audio.getCurrentItem().getTitle());
        // The playlist the service now holds carries this screen's class name as its folder.
        assertEquals("Audio99622", this.services.audio.getPlaylist().getFolder());
        assertEquals("Midnight Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // While playing, the transport bar shows pause and hides play.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void defaultMenuOpensEachOtherScreenAndLacksItsOwn() {
        // The two arrays are parallel: items[i] is the menu entry that opens screens[i].
        final Class<?>[] screens = {Audio112689.class, Audio113462.class, Audio99622.class, About51575.class};
        final int[] items = {R.id.menu_audio112689, R.id.menu_audio113462, R.id.menu_audio99622, R.id.menu_about};
        // Only the first three classes are opened; About51575 is checked only as a target of their
        // menus.
        for (int s = 0; s < 3; s++) {
            @SuppressWarnings("unchecked")
            final Activity activity = open((Class<? extends Activity>) screens[s]);
            final Menu menu = menuOf(activity);
            for (int i = 0; i < items.length; i++) {
                // A screen's own entry must be absent from its menu; every other entry must be
                // present and start its screen.
                if (i == s) {
                    assertNull(screens[s].getSimpleName(), menu.findItem(items[i]));
                    continue;
                }
                assertNotNull(menu.findItem(items[i]));
                // clickMenuItem returns whether the item was handled, and the started intent must
                // name the matching screen class.
                assertTrue(shadowOf(activity).clickMenuItem(items[i]));
                final Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
                assertEquals(screens[i].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void aboutShowsNameVersionAndOpensItsLink() {
        final About51575 activity = open(About51575.class);
        assertEquals("Koplo Mona", ((TextView) activity.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        final TextView link = (TextView) activity.findViewById(R.id.about_link);
        // The link text shows the same resource string the click then opens as a VIEW intent.
        assertEquals(activity.getString(R.string.about_link_url), link.getText().toString());
        assertTrue(link.performClick());
        final Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/koplomonata", started.getDataString());
    }

    @Test
    public void rowMarksThePlayingThenPausedTrack() {
        final Audio99622 activity = open(Audio99622.class);
        assertEquals("Late Tone", ((TextView) row(activity, 2).findViewById(R.id.row_title)).getText().toString());
        // Before any playback no row shows a state icon.
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.row_state).getVisibility());

        tap(activity, 2);
        this.services.deliver();
        // After the tap only the playing row shows the playing drawable; each check lays the list
        // out again so the row reflects the new state.
        ImageView state = row(activity, 2).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_row_playing, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.row_state).getVisibility());

        // Pausing from the transport bar keeps the row's icon visible but switches it to the
        // paused drawable.
        activity.findViewById(R.id.pause).performClick();
        this.services.deliver();
        state = row(activity, 2).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_row_paused, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reopenedScreenMarksTheTrackItsListIsPlaying() {
        tap(open(Audio99622.class), 0);
        this.services.deliver();

        // The screen opened again (from the menu) builds its list anew while the service plays.
        final Audio99622 again = open(Audio99622.class);
        // This instance had no tap of its own, so the mark on row 0 must come from the track the
        // service is playing.
        ImageView state = row(again, 0).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_row_playing, shadowOf(state.getDrawable()).getCreatedFromResId());

        // next moves the service to row 1, and the mark leaves row 0 to follow it.
        again.findViewById(R.id.next).performClick();
        this.services.deliver();
        assertEquals(View.GONE, row(again, 0).findViewById(R.id.row_state).getVisibility());
        state = row(again, 1).findViewById(R.id.row_state);
        assertEquals(R.drawable.ic_row_playing, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    /** Picks "Share" from a row's context menu and returns the text sent. */
    private String shareRow(final Activity activity, final int position) {
        // The item's id carries the row position and group 4 selects sharing in
        // onContextItemSelected.
        final RoboMenuItem share = new RoboMenuItem(position);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        return sharedText(activity);
    }

    @Test
    public void contextShareSendsTheRowsTextWithDetailsAndAddress() {
        final Audio99622 activity = open(Audio99622.class);
        // For this screen's own rows the share text is "Listening to " plus the title.
        assertEquals("Listening to Midnight Tone", shareRow(activity, 1));

        // Details as the row holds them, and the address of a URL-based item.
        final String url = "http://127.0.0.1/song.mp3";
        // Replaces the screen's playlist field directly; sharing reads the item from it, so the
        // list is not refreshed first.
        activity.playlist = new PlaylistBuilder("Audio99622/playlist_540117_574534_99622", "t").with(Arrays.asList(
                new AudioItem(url, "Song", "", TrackType.REMOTE, "", "", "1999", "Pop", "128"),
                new AudioItem("a.wav", "Song", "", TrackType.ASSET, "", "", "1999", "", "128"),
                new AudioItem("b.wav", "Song", "", TrackType.ASSET, "", "", "", "", "128"),
                new AudioItem(url, "", "", TrackType.LIVE))).build();
        // Here the bracket holds genre, year and bitrate in that order with blanks left out, and
        // the address follows only for items played from a URL: the remote item gives all three
        // plus the URL, the first asset drops the empty genre, the second also the empty year, and
        // the untitled live item gives only its address.
        final String[] expected = {"Song (Pop, 1999, 128) " + url, "Song (1999, 128)", "Song (128)", url};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("Listening to " + expected[i], shareRow(activity, i));
        }

        // The launcher screen's rows give artist, album and year.
        final Audio112689 launcher = open(Audio112689.class);
        // On this screen the bracket holds artist, album and year instead, so genre and bitrate
        // never show and the second item's empty artist is dropped.
        launcher.playlist = new PlaylistBuilder("Audio112689/playlist_540117_574534_112689", "t").with(Arrays.asList(
                new AudioItem(url, "Song", "", TrackType.LIVE, "Ann", "Best", "1999", "Pop", "128"),
                new AudioItem("a.wav", "Song", "", TrackType.ASSET, "", "Best", "1999", "", ""))).build();
        assertEquals("Listening to Song (Ann, Best, 1999) " + url, shareRow(launcher, 0));
        assertEquals("Listening to Song (Best, 1999)", shareRow(launcher, 1));
    }

    @Test
    public void optionsShareSendsWhatTheServicePlaysBeforeTheList() throws Exception {
        final String url = "http://127.0.0.1/live";
        final Audio112689 first = open(Audio112689.class);
        // A live item played from the launcher screen makes the service's current track the radio
        // stream.
        first.playlist = new PlaylistBuilder("Audio112689/playlist_540117_574534_112689", "t").with(Arrays.asList(
                new AudioItem(url, "Radio", "", TrackType.LIVE))).build();
        tap(first, 0);
        this.services.deliver();
        assertTrue(this.services.audio.isPlaying());

        // Another screen, whose own list has no current track, shares what the service plays.
        final Audio99622 activity = open(Audio99622.class);
        // The share entry carries an ActionBarSherlock ShareActionProvider, whose intent is kept
        // in the ActivityChooserModel for its history file.
        assertTrue(menuOf(activity).findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
        // ActivityChooserModel.get is reached by reflection; it returns the model for that history
        // file, which holds the intent the screen set on the provider.
        final Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        final Intent provided = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        // Both the provider's intent and a plain click of the item carry the service's track,
        // ahead of anything in this list.
        assertEquals("Listening to Radio " + url, provided.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Radio " + url, sharedText(activity));
    }

    @Test
    public void optionsShareFallsBackToTheListsTrackThenTheAppName() {
        final Audio99622 activity = open(Audio99622.class);
        // With nothing played and no list track, the share text falls back to the app name.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Koplo Mona", sharedText(activity));

        tap(activity, 2);
        this.services.deliver();
        shadowOf(activity).clickMenuItem(R.id.stop);
        this.services.deliver();
        // After stop the service holds no track, so sharing uses the track this list last played.
        assertFalse(this.services.audio.hasTrack());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Late Tone", sharedText(activity));
    }

    @Test
    public void screensShowTitleTransportColourFrostingAndDriveMusicVolume() {
        final Class<?>[] screens = {Audio112689.class, Audio113462.class, Audio99622.class};
        final String[] titles = {"Koplo Mona", "Evening Set", "Night Set"};
        for (int s = 0; s < screens.length; s++) {
            @SuppressWarnings("unchecked")
            final SherlockListActivity activity = (SherlockListActivity) open((Class<? extends Activity>) screens[s]);
            // Each list screen has its own action bar title, while the transport text colour,
            // frosting and volume stream are the same on all.
            assertEquals(titles[s], activity.getSupportActionBar().getTitle().toString());
            // Colours are compared as full ARGB ints, so the alpha is checked as well as the
            // colour.
            assertEquals(0xffbebebe, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
            assertEquals(0x7f333333,
                    ((ColorDrawable) activity.findViewById(R.id.background_frosting).getBackground()).getColor());
            // Hardware volume keys on these screens adjust the music stream.
            assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        }
    }
}
