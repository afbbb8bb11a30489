/*
 * Checks the playlist screens and the background manager of Audio113462 under Robolectric. The
 * feed screen builds its list by expanding a feed, saves it to a JSON file and later reloads it,
 * while the other two screens build their lists at once from resources. Tests drive the manager
 * with intents named from prefix strings. They read its outcome from the last broadcast's action
 * and STATUS extra, and read a screen's requests from the application's queue of started services.
 * The manager's current playlist is static, so setUp clears it, and several tests set it directly
 * to stage what the manager holds.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.*;

/** Issue 3: the playlist screens' lists, their playlist managers, saved lists, refresh, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Prefix of the manager's action names with its trailing dot; with the dot removed it is the
     * name of the manager's status preferences.
     */
    static final String PM2 = "com.ixderio.mp3dangdut.koplomonata.Audio113462.PlaylistManager.";
    /**
     * Prefix of every extra name the manager reads or sends, such as FILENAME and STATUS.
     */
    static final String EXTRA = "com.ixderio.mp3dangdut.koplomonata.PlaylistManager.extra.";
    /**
     * File in the app's files directory where the feed screen's list is saved and read back.
     */
    static final String FILE = "Audio113462_playlist.json";
    /**
     * Row titles the feed screen shows once its list is built.
     */
    static final List<String> EVENING = Arrays.asList("Evening Tone", "Dusk Tone", "Episode One", "Episode Two");

    TestServices services;
    Application app;

    @Before
    public void setUp() {
        // Made first so that app is the application these services use.
        this.services = new TestServices();
        this.app = this.services.app;
        // Cleared so no list left by an earlier test is taken as already loaded.
        Audio113462_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void feedScreenExpandsItsFeedSavesItAndReopensFromTheFile() throws Exception {
        final ActivityController<Audio113462> first = open(Audio113462.class);
        this.services.deliver();
        assertEquals(EVENING, rows(first.get()));
        assertEquals("episode1.wav", first.get().playlist.getItem(2).getUri());
        // With no saved file, the manager reports not loaded, then expands and saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertTrue(new File(this.app.getFilesDir(), FILE).exists());
        // Destroying the screen and delivering lets any work started on the way out finish before
        // the second open.
        first.pause().stop().destroy();
        this.services.deliver();

        // Clearing the broadcasts gives the second open an empty list to start from.
        shadowOf(this.app).clearBroadcastIntents();
        final ActivityController<Audio113462> again = open(Audio113462.class);
        this.services.deliver();
        assertEquals(EVENING, rows(again.get()));
        // Reopened, the list comes from the file: loaded and then saved, with no expansion.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
    }

    @Test
    public void refreshReExpandsWithTheSpinnerAndIsOfferedOnlyForAFeedList() {
        final ActivityController<Audio113462> c = open(Audio113462.class);
        this.services.deliver();
        final Playlist before = c.get().playlist;
        shadowOf(this.app).clearBroadcastIntents();
        // The click puts a spinner on the item as its action view until the manager answers.
        assertTrue(shadowOf(c.get()).clickMenuItem(R.id.refresh));
        assertNotNull(refreshItem(c.get()).getActionView());
        this.services.deliver();
        assertNull(refreshItem(c.get()).getActionView());
        // A different Playlist object shows that the list was rebuilt rather than kept.
        assertNotSame(before, c.get().playlist);
        assertEquals(EVENING, rows(c.get()));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());

        // An expansion that fails hides the spinner too.
        shadowOf(c.get()).clickMenuItem(R.id.refresh);
        // With the current list cleared before delivery, this second expansion fails, yet the
        // spinner must still go away.
        Audio113462_PlaylistManager.setCurrentPlaylist(null);
        this.services.deliver();
        assertNull(refreshItem(c.get()).getActionView());
        assertEquals(CacheError.ERROR_EXPANDING, Audio113462_PlaylistManager.readStatus(c.get()));

        // A plain screen has no refresh item at all.
        final ActivityController<Audio112689> plain = open(Audio112689.class);
        assertNull(refreshItem(plain.get()));
    }

    @Test
    public void shuffleAndRepeatAreStoredShownAndApplied() {
        // Shared by all three screens; it holds PLAYLIST_MODE and REPEAT_MODE.
        final SharedPreferences prefs = this.app.getSharedPreferences(
                "com.ixderio.mp3dangdut.koplomonata.AudioActivity", 0);
        for (final Class<? extends Activity> screen : Arrays.asList(Audio112689.class, Audio113462.class,
                Audio99622.class)) {
            // Each screen starts with no stored modes and no playlist in the service, so shuffle
            // and repeat begin off.
            prefs.edit().clear().commit();
            this.services.audio.setPlaylist(null);
            final Activity a = open(screen).get();
            this.services.deliver();
            // The list the service holds after opening is the one whose modes are checked.
            final Playlist list = this.services.audio.getPlaylist();

            a.findViewById(R.id.indicator_shuffle_box).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(R.drawable.ic_indicator_shuffle_on, icon(a, R.id.indicator_shuffle));
            assertEquals(PlayMode.SHUFFLE, list.getMode());
            shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertEquals(R.drawable.ic_indicator_shuffle_off, icon(a, R.id.indicator_shuffle));
            assertEquals(PlayMode.SEQUENTIAL, list.getMode());

            // The box cycles OFF, ONE_TRACK, ALL_TRACKS.
            final String[] toasts = {"Repeat is off", "Repeating the current track", "Repeating all tracks"};
            final int[] icons = {R.drawable.ic_indicator_repeat_off, R.drawable.ic_indicator_repeat_one,
                    R.drawable.ic_indicator_repeat_all};
            // From OFF, clicks 1, 2 and 3 give i % 3 = 1, 2, 0, so one, all and then off again;
            // the same index picks the toast, icon and enum.
            for (int i = 1; i <= 3; i++) {
                a.findViewById(R.id.indicator_repeat_box).performClick();
                assertEquals(toasts[i % 3], ShadowToast.getTextOfLatestToast());
                assertEquals(RepeatMode.values()[i % 3].name(), prefs.getString("REPEAT_MODE", null));
                assertEquals(icons[i % 3], icon(a, R.id.indicator_repeat));
                // The service's repeat is checked here and the list's below; both must follow the
                // box.
                assertEquals(RepeatMode.values()[i % 3], this.services.audio.getRepeat());
            }
            shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals(R.drawable.ic_indicator_repeat_all, icon(a, R.id.indicator_repeat));
            assertEquals(RepeatMode.ALL_TRACKS, list.getRepeat());

            if (screen != Audio113462.class) {
                // Left with shuffle on and repeat all, a plain screen reopens showing both.
                shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
                final Activity again = open(screen).get();
                assertEquals(R.drawable.ic_indicator_shuffle_on, icon(again, R.id.indicator_shuffle));
                assertEquals(R.drawable.ic_indicator_repeat_all, icon(again, R.id.indicator_repeat));
            }
        }
    }

    @Test
    public void plainScreensBuildAtOnceAndPrevNextMoveTheCursorOfAListNotPlaying() {
        // Audio99622's list goes to the service; Audio112689's does not, as another list plays.
        final Audio99622 night = open(Audio99622.class).get();
        assertEquals(Arrays.asList("Night Tone", "Midnight Tone", "Late Tone"), rows(night));
        final Audio112689 a = open(Audio112689.class).get();
        assertEquals(Arrays.asList("Morning Tone", "Daybreak Tone", "Noon Tone"), rows(a));
        // Drains every started service: none may be a playlist manager, since plain screens build
        // their list without one.
        for (Intent i; (i = shadowOf(this.app).getNextStartedService()) != null;) {
            assertFalse(i.getComponent().getClassName().endsWith("PlaylistManager"));
        }
        // Counts change notifications from the adapter, one per cursor move.
        final int[] redrawn = {0};
        a.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        // Two nexts end at index 1 and one prev returns to 0.
        assertEquals(1, a.playlist.getCurrentIndex());
        a.findViewById(R.id.prev).performClick();
        assertEquals(0, a.playlist.getCurrentIndex());
        assertEquals(3, redrawn[0]);
        // The moves start no service, since this list is not the one playing.
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndCorruptFiles() throws Exception {
        final File file = new File(this.app.getFilesDir(), FILE);
        // load(-1) sends no MAX_AGE extra; with no file the status is NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", load(-1));
        final Playlist saved = morning();
        Audio113462_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the manager's current list to FILE.
        this.app.startService(manager("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        this.services.deliver();
        Audio113462_PlaylistManager.setCurrentPlaylist(null);
        // A fresh file loads with a null status and gives a list identical to the saved one.
        assertEquals("PLAYLIST_LOADED/null", load(-1));
        assertTrue(Audio113462_PlaylistManager.getCurrentPlaylist().isIdentical(saved));

        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates savedAt by two days, 172800000 ms, which makes the file stale when no max age
        // is sent.
        json.put("savedAt", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio113462_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_NOT_LOADED/STALE", load(-1));
        assertNull(Audio113462_PlaylistManager.getCurrentPlaylist());
        // Sending a max age of 0 makes the same two-day-old file load.
        assertEquals("PLAYLIST_LOADED/null", load(0));
        // A cut-off JSON array makes the load fail with ERROR_LOADING.
        Files.write(file.toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", load(-1));
    }

    @Test
    public void cancelDuringLoadOrExpandDropsTheResult() throws Exception {
        final Playlist saved = morning();
        Audio113462_PlaylistManager.setCurrentPlaylist(saved);
        // Written directly, so the cancelled LOAD has a real file to read.
        new PlaylistFileTask(saved).save(this.app, FILE);
        runCancelled(manager("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // The cancelled load broadcasts ERROR with CANCELLED_LOADING and leaves the current list
        // untouched.
        assertEquals("ERROR/CANCELLED_LOADING", outcome());
        assertSame(saved, Audio113462_PlaylistManager.getCurrentPlaylist());

        // With no file, a cancelled EXPAND must neither replace the list nor write a file, even
        // with SAVE_AFTER_EXPANDING set.
        new File(this.app.getFilesDir(), FILE).delete();
        shadowOf(this.app).clearBroadcastIntents();
        runCancelled(manager("EXPAND").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        final Intent first = shadowOf(this.app).getBroadcastIntents().get(0);
        assertEquals("CANCELLED_EXPANDING", first.getStringExtra(EXTRA + "STATUS"));
        assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
        assertSame(saved, Audio113462_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(this.app.getFilesDir(), FILE).exists());
    }

    /** A CANCEL that reaches the manager while the intent is queued on its worker. */
    private void runCancelled(final Intent work) {
        final Audio113462_PlaylistManager m = Robolectric.buildService(Audio113462_PlaylistManager.class).create().get();
        // The worker's looper is read by reflection from the private mServiceLooper field.
        final ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper"));
        worker.pause();
        // With the worker paused the work only queues, so the CANCEL with start id 2 arrives
        // before it runs; unpausing and idling then run it, and idling the main looper delivers
        // its broadcasts.
        m.onStartCommand(work, 0, 1);
        m.onStartCommand(manager("CANCEL"), 0, 2);
        worker.unPause();
        worker.idle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stopSavesAndRestartReloadsOrReExpandsByTheStoredStatus() {
        final ActivityController<Audio113462> c = open(Audio113462.class);
        this.services.deliver();
        // Drops PM2's trailing dot to get the name of the manager's status preferences.
        final SharedPreferences status = this.app.getSharedPreferences(PM2.substring(0, PM2.length() - 1), 0);
        status.edit().putString("STATUS", "EXPANDING").apply();
        c.pause().stop();
        // With status EXPANDING, stopping starts nothing.
        assertEquals(Arrays.asList(), startedManagerActions());
        status.edit().putString("STATUS", "SAVED").apply();
        c.restart().start().resume().pause().stop();
        // SAVED: the restart loads from the file and the stop saves.
        assertEquals(Arrays.asList("LOAD", "SAVE"), startedManagerActions());
        status.edit().putString("STATUS", "EXPANDED").apply();
        c.restart().start().resume().pause().stop();
        // EXPANDED: the restart expands again and the stop saves.
        assertEquals(Arrays.asList("EXPAND", "SAVE"), startedManagerActions());
    }

    @Test
    public void whileTheManagerLoadsTheScreenShowsItsCurrentListAndSavesNoneOverIt() {
        final ActivityController<Audio113462> c = open(Audio113462.class);
        this.services.deliver();
        this.app.getSharedPreferences(PM2.substring(0, PM2.length() - 1), 0).edit()
                .putString("STATUS", "LOADING").apply();
        // Recreated while the status reads LOADING, the screen still shows the manager's current
        // list.
        c.recreate();
        assertEquals(EVENING, rows(c.get()));

        // Made before the manager had a list, the screen stops without clearing the one it loads.
        Audio113462_PlaylistManager.setCurrentPlaylist(null);
        final ActivityController<Audio113462> d = open(Audio113462.class);
        final Playlist loaded = morning();
        Audio113462_PlaylistManager.setCurrentPlaylist(loaded);
        // Drains the starts from opening d, so the check below sees only those from stopping it.
        startedManagerActions();
        d.pause().stop();
        // The stop leaves the list loaded in the meantime in place and starts no SAVE.
        assertSame(loaded, Audio113462_PlaylistManager.getCurrentPlaylist());
        assertEquals(Arrays.asList(), startedManagerActions());
    }

    @Test
    public void feedOverHttpGivesRemoteAndAssetTracksAndCanBeCancelled() throws Exception {
        // asked opens when the slow request arrives; answer holds that response back until the
        // test has cancelled.
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Four items: a remote mp3, a relative wav, an image and one with no enclosure; only the
        // first two become tracks, giving 3 with the own track.
        final byte[] rss = ("<rss><channel><title>T</title>"
                + "<item><title>Far</title>"
                + "<enclosure url=\"" + base + "/far.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Near</title><enclosure url=\"near.wav\" type=\"audio/wav\"/></item>"
                + "<item><title>C</title><enclosure url=\"c.jpg\" type=\"image/jpeg\"/></item>"
                + "<item><title>N</title></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
        // Every path serves the same feed; /slow.xml first waits up to 5 s for answer, and
        // /missing.xml gets a 404.
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/slow.xml")) {
                asked.countDown();
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            final boolean found = !ex.getRequestURI().getPath().equals("/missing.xml");
            // A length of -1 sends headers with no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? rss.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(found ? rss : new byte[0]);
            }
        });
        server.start();
        // The slow build runs on its own thread, so this thread can cancel it while the request is
        // blocked.
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            final Playlist p = feed(base + "/feed.xml").build();
            // Row 0 is own.wav, followed by Far as REMOTE and Near as ASSET.
            assertEquals(3, p.size());
            assertEquals("Far", p.getItem(1).getTitle());
            assertEquals(TrackType.REMOTE, p.getItem(1).getType());
            assertEquals(base + "/far.mp3", p.getItem(1).getUri());
            assertEquals(TrackType.ASSET, p.getItem(2).getType());
            assertEquals("near.wav", p.getItem(2).getUri());

            // A 404 feed makes the whole build return null.
            assertNull(feed(base + "/missing.xml").build());

            final PlaylistBuilder slow = feed(base + "/slow.xml");
            final Future<Playlist> built = worker.submit(slow::build);
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // Cancels while the server holds the response, then releases it; the build must still
            // give null within 5 s.
            slow.cancel();
            answer.countDown();
            assertNull(built.get(5, TimeUnit.SECONDS));
        } finally {
            // Released again here so the server's handler is not left waiting when an assertion
            // failed.
            answer.countDown();
            worker.shutdownNow();
            server.stop(0);
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist p = morning();
        // On a fresh list the first advance gives index 0, and previous does not go below 0.
        p.advance(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat off, a manual advance from the last row returns false and stays put.
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // Repeat one replays the track on completion, but manual moves still step between tracks.
        p.setRepeat(RepeatMode.ONE_TRACK);
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.advance(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // Repeat all wraps both ways: 2 to 0 on completion, and 0 back to 2 on previous.
        p.setRepeat(RepeatMode.ALL_TRACKS);
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrder() {
        final String[] files = {"a", "b", "c", "d", "e", "f", "g"};
        // Seven tracks, with the file names reused as titles, descriptions and types.
        final Playlist p = new PlaylistBuilder("X/x", "X").withTracks(files, files, files, files).build();
        p.setMode(PlayMode.SHUFFLE);
        final Set<List<Integer>> orders = new HashSet<List<Integer>>();
        for (int round = 0; round < 20; round++) {
            // Each round puts the cursor on 3 before shuffling, so the order is followed from
            // track 3.
            p.setCurrentIndex(3);
            p.shuffle();
            // From the current track to the end of the play order, without repeat: every track once.
            final List<Integer> order = new ArrayList<Integer>(Arrays.asList(3));
            // The size bound ends the loop if advance kept returning true past seven tracks.
            while (order.size() <= files.length && p.advance(AdvanceReason.MANUAL)) {
                order.add(p.getCurrentIndex());
            }
            // Seven entries, all distinct: every track exactly once.
            assertEquals(files.length, order.size());
            assertEquals(files.length, new HashSet<Integer>(order).size());
            orders.add(order);
        }
        // More than one distinct order across 20 rounds shows the order changes between shuffles.
        assertTrue(orders.size() > 1);
    }

    /**
     * Builds each row view through the adapter and reads its title view; a list with no adapter
     * gives an empty list.
     */
    private static List<String> rows(final Activity a) {
        final ListView list = a.findViewById(android.R.id.list);
        final List<String> out = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText()
                    .toString());
        }
        return out;
    }

    /**
     * Makes no new TestServices, so every screen in a test shares the ones from setUp.
     */
    private static <T extends Activity> ActivityController<T> open(final Class<T> screen) {
        return Robolectric.buildActivity(screen).setup();
    }

    private static int icon(final Activity a, final int id) {
        // Gives the resource id the drawable was created from, so icons compare as R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static com.actionbarsherlock.view.MenuItem refreshItem(final Activity a) {
        // Reaches the ActionBarSherlock menu through the private mSherlock and mMenu fields;
        // findItem gives null when the screen has no refresh item.
        final Object sherlock = ReflectionHelpers.getField(a, "mSherlock");
        final com.actionbarsherlock.view.Menu menu = ReflectionHelpers.getField(sherlock, "mMenu");
        return menu.findItem(R.id.refresh);
    }

    /** Short names of the playlist-manager broadcasts sent so far. */
    private List<String> broadcasts() {
        final List<String> out = new ArrayList<String>();
        for (final Intent i : shadowOf(this.app).getBroadcastIntents()) {
            // Only manager broadcasts count, so other actions the app sends stay out of the
            // expected lists.
            if (i.getAction().contains("PlaylistManager.broadcast.")) {
                out.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        return out;
    }

    /** Short names of the manager actions started since the last call. */
    private List<String> startedManagerActions() {
        // Idling first lets pending lifecycle work start its services; draining the queue means
        // the next call sees only later starts.
        ShadowLooper.idleMainLooper();
        final List<String> out = new ArrayList<String>();
        for (Intent i; (i = shadowOf(this.app).getNextStartedService()) != null;) {
            if (i.getAction() != null && i.getAction().startsWith(PM2)) {
                // Removes the prefix and the action. part, leaving a name such as LOAD.
                out.add(i.getAction().substring(PM2.length() + "action.".length()));
            }
        }
        return out;
    }

    /** Short action and status of the last broadcast. */
    private String outcome() {
        // Needs at least one broadcast; a broadcast without a STATUS extra shows null after the
        // slash.
        final List<Intent> all = shadowOf(this.app).getBroadcastIntents();
        final Intent last = all.get(all.size() - 1);
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + "/"
                + last.getStringExtra(EXTRA + "STATUS");
    }

    private String load(final long maxAge) {
        final Intent i = manager("LOAD").putExtra(EXTRA + "FILENAME", FILE);
        // A negative maxAge sends no MAX_AGE_MILLISECS extra, so the manager uses its own limit.
        if (maxAge >= 0) {
            i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        this.app.startService(i);
        this.services.deliver();
        return outcome();
    }

    private Intent manager(final String action) {
        // The action is PM2, then action., then the name, addressed to the manager class itself.
        return new Intent(PM2 + "action." + action, null, this.app, Audio113462_PlaylistManager.class);
    }

    private Playlist morning() {
        // The three-track list of Audio112689, built from its four resource arrays.
        return new PlaylistBuilder(this.app).setId("Audio112689/playlist_540117_574534_112689")
                .setResources(this.app, R.array.Audio112689_track_files, R.array.Audio112689_track_titles,
                        R.array.Audio112689_track_descriptions, R.array.Audio112689_track_types).build();
    }

    private static PlaylistBuilder feed(final String url) {
        // An own asset followed by an entry of type feed whose uri is the feed URL, so building
        // fetches the feed and adds its tracks after own.wav.
        return new PlaylistBuilder("Audio113462/x", "X").withTracks(new String[] {"own.wav", url},
                new String[] {"Own", "Feed"}, new String[] {"", ""}, new String[] {"asset", "feed"});
    }
}
