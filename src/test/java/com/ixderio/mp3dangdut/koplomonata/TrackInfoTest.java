/*
 * Checks the Track info flow on the playlist screens against controlled inputs: metadata
 * registered on Robolectric's retriever shadow for assets and URLs, a local HTTP server for live
 * status pages, and a queue that holds background tasks until runTasks() runs them. Each test
 * selects a row with trackInfo(), often checks the wait dialog, runs the queued fetch and the main
 * looper, then reads the track info dialog through infoDialog(), text() and section(). Rotation
 * cases recreate the activity and show a managed dialog again by hand before checking that fields,
 * scroll position and remembered failures carry over.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Issue 5: the context menu's "Track info" (group 6) on each playlist screen: wait dialog 3, a background fetch,
 * then track info dialog 2. Background tasks are queued and run on a thread when the test says so. Robolectric's
 * ShadowActivity keeps managed dialogs by id: removeDialog drops one (getDialogById gives null) without dismissing
 * it, and a dialog is prepared only when first created, so each check uses a dialog the screen had not shown yet.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected multi-line texts are joined with the platform line separator, as the dialog's texts
     * are.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Tasks queued through the AsyncTask executor; runTasks takes them off one at a time.
     */
    private final List<Runnable> work = Collections.synchronizedList(new ArrayList<Runnable>());
    /**
     * Paths the HTTP server received, in order, used to count status page fetches; filled on the
     * server's thread, hence the synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @Before
    public void setUp() {
        // Only the binder registrations are needed here; the instance itself is not kept.
        new TestServices();
        // Executing an AsyncTask only queues its runnable, so the test decides when the background
        // step runs.
        ShadowPausedAsyncTask.overrideExecutor(this.work::add);
        // An asset's descriptor differs on each open; its offset in the package names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        if (this.server != null) {
            this.server.stop(0);
        }
        // Undoes the descriptor transform set in setUp so it does not carry into other tests.
        DataSource.reset();
    }

    @Test
    public void assetTagsAreShownOnTheLauncherScreen() throws Exception {
        final Audio112689 a = Robolectric.buildActivity(Audio112689.class).setup().get();
        tag(a, "Audio112689/morning_tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ana");
        tag(a, "Audio112689/morning_tone.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        tag(a, "Audio112689/morning_tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Selecting the row shows the wait dialog at once and leaves the fetch queued.
        trackInfo(a, 0);
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        runTasks();

        // Once the task posts back, the wait dialog (id 3) is gone and the track info dialog (id
        // 2) shows.
        assertNull(shadowOf(a).getDialogById(3));
        final Dialog d = infoDialog(a);
        // No title tag was registered, so the title comes from the playlist item.
        assertEquals("Morning Tone", text(d, R.id.title_text));
        assertEquals("Ana", section(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertEquals("Dawn", section(d, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertEquals("2001", section(d, R.id.year_heading, R.id.year_line, R.id.year_text));
        // An asset has no station status, so the whole status section is hidden.
        assertNull(section(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileTagsAreReadFromItsUrl() throws Exception {
        final Audio113462 a = Robolectric.buildActivity(Audio113462.class).setup().get();
        final String url = "http://127.0.0.1:9/song.mp3";
        a.playlist = playlist(a, "Audio113462/p", new AudioItem(url, "Remote Song", "", TrackType.REMOTE));
        // refreshList updates the list from the replaced playlist, so the row index given to the
        // context menu refers to the new item.
        a.refreshList(a.getListView());
        // With no artist tag the album artist stands in.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(a, 0);
        runTasks();

        final Dialog d = infoDialog(a);
        assertEquals("Remote Song", text(d, R.id.title_text));
        assertEquals("Band", section(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        // No album tag was registered, so that section is hidden.
        assertNull(section(d, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertEquals("1999", section(d, R.id.year_heading, R.id.year_line, R.id.year_text));
    }

    @Test
    public void liveStationStatusComesFromItsStatusPage() throws Exception {
        // Traced through the assertions below: 12 becomes the listener count, 40 the peak, 100 the
        // maximum, 30 the unique count and 128 the bitrate, and everything after the sixth comma
        // is the song, so its own comma survives.
        final String base = serve(200, "<html><body>12,1,40,100,30,128,Song, with a comma</body></html>");
        final Audio99622 a = Robolectric.buildActivity(Audio99622.class).setup().get();
        a.playlist = playlist(a, "Audio99622/p", new AudioItem(base + "/stream", "Radio", "Live all day",
                TrackType.LIVE));
        a.refreshList(a.getListView());

        trackInfo(a, 0);
        runTasks();

        // The stream's own path is not fetched; the one request goes to /7.html on the same host.
        assertEquals(Arrays.asList("/7.html"), this.requests);
        assertNull(shadowOf(a).getDialogById(3));
        final Dialog d = infoDialog(a);
        // The song goes under the station title after a blank line.
        assertEquals("Radio" + NL + NL + "Song, with a comma", text(d, R.id.title_text));
        assertEquals("Station is online" + NL + "Listeners: 12 (30 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps",
                section(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertEquals("Live all day",
                section(d, R.id.description_heading, R.id.description_line, R.id.description_text));
        assertNull(section(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
    }

    @Test
    public void emptyFieldsAreHidden() throws Exception {
        final Audio113462 a = Robolectric.buildActivity(Audio113462.class).setup().get();
        a.playlist = playlist(a, "Audio113462/p", new AudioItem("dusk_tone.wav", "", "", TrackType.ASSET));
        a.refreshList(a.getListView());

        trackInfo(a, 0);
        runTasks();

        final Dialog d = infoDialog(a);
        // An empty title shows a placeholder, and every section is hidden because nothing fills
        // it.
        assertEquals("(No title)", text(d, R.id.title_text));
        assertNull(section(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertNull(section(d, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertNull(section(d, R.id.year_heading, R.id.year_line, R.id.year_text));
        assertNull(section(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertNull(section(d, R.id.description_heading, R.id.description_line, R.id.description_text));
    }

    @Test
    public void waitDialogRestoredWhileTheFeedListLoadsReadsTheAssetTags() throws Exception {
        final ActivityController<Audio113462> c = Robolectric.buildActivity(Audio113462.class).setup();
        c.get().playlist = playlist(c.get(), "Audio113462/p", new AudioItem("dusk_tone.wav", "Dusk", "",
                TrackType.ASSET));
        c.get().refreshList(c.get().getListView());
        trackInfo(c.get(), 0);
        c.recreate();
        final Audio113462 a = c.get();
        // The tag is registered only after the recreate, so the value shown proves the read
        // happens in runTasks on the restored screen.
        tag(a, "Audio113462/dusk_tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dee");
        // The list loads again; dialog 3 comes back first, as Activity.restoreManagedDialogs would show it.
        a.showDialog(3);
        runTasks();
        assertEquals("Dee", section(infoDialog(a), R.id.artist_heading, R.id.artist_line, R.id.artist_text));
    }

    @Test
    public void missingAssetStillShowsItsTitle() throws Exception {
        final Audio112689 a = Robolectric.buildActivity(Audio112689.class).setup().get();
        a.playlist = playlist(a, "Audio112689/p", new AudioItem("gone.wav", "Gone", "", TrackType.ASSET));
        ((PlaylistAdapter) a.getListAdapter()).setPlaylist(a.playlist);

        // gone.wav is not in the assets, so the read fails, yet the wait dialog closes and the
        // dialog shows the playlist title.
        trackInfo(a, 0);
        runTasks();

        assertNull(shadowOf(a).getDialogById(3));
        // trackInfoItem is cleared once the fetch ends, failure included.
        assertNull(a.trackInfoItem);
        final Dialog d = infoDialog(a);
        assertEquals("Gone", text(d, R.id.title_text));
        assertNull(section(d, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() throws Exception {
        final Audio112689 a = Robolectric.buildActivity(Audio112689.class).setup().get();
        trackInfo(a, 1);
        final Dialog wait = ShadowDialog.getLatestDialog();
        // Cancelling the wait dialog must stop the fetch: running the queue afterwards shows
        // neither dialog and leaves no task or item pending.
        wait.cancel();
        ShadowLooper.idleMainLooper();
        runTasks();

        assertFalse(wait.isShowing());
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
        assertNull(a.trackInfoTask);
        assertNull(a.trackInfoItem);
    }

    @Test
    public void failedLiveAddressIsRememberedAndNotFetchedAgain() throws Exception {
        // The server answers 404, so the status page fetch fails.
        final String bad = serve(404, "gone") + "/stream";
        // The non-numeric port makes this address impossible to open.
        final String malformed = "http://127.0.0.1:port/stream";
        final AudioItem[] items = {new AudioItem(bad, "Radio", "Live", TrackType.LIVE),
            new AudioItem(malformed, "Other", "", TrackType.LIVE)};
        final ActivityController<Audio112689> c = Robolectric.buildActivity(Audio112689.class).setup();
        Audio112689 a = c.get();
        a.playlist = playlist(a, "Audio112689/p", items);
        ((PlaylistAdapter) a.getListAdapter()).setPlaylist(a.playlist);

        // A bad status page (-3): the wait dialog still closes, with what the item holds.
        trackInfo(a, 0);
        runTasks();
        assertEquals(1, this.requests.size());
        // lastHtml keeps the address whose fetch failed, which is how the second request is
        // avoided.
        assertEquals(bad, a.lastHtml);
        assertNull(shadowOf(a).getDialogById(3));
        final Dialog d = infoDialog(a);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(section(d, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertEquals("Live", section(d, R.id.description_heading, R.id.description_line, R.id.description_text));
        d.dismiss();

        // Asked again, after a rotation, it is not fetched: the dialog opens at once.
        c.recreate();
        a = c.get();
        // The recreated screen starts with its own playlist, so the same items are set again.
        a.playlist = playlist(a, "Audio112689/p", items);
        trackInfo(a, 0);
        runTasks();
        // Still one request: the failed address was remembered across the recreate.
        assertEquals(1, this.requests.size());
        assertEquals("Radio", text(infoDialog(a), R.id.title_text));

        // An address that cannot be opened (-1) is remembered too, and the wait dialog closes.
        trackInfo(a, 1);
        runTasks();
        assertEquals(malformed, a.lastHtml);
        assertNull(shadowOf(a).getDialogById(3));
        infoDialog(a);
    }

    @Test
    public void noPendingItemClosesTheWaitDialogWithAToast() {
        final Audio113462 a = Robolectric.buildActivity(Audio113462.class).setup().get();
        // Showing the wait dialog with no row chosen leaves nothing to fetch, so it closes itself
        // and a toast reports it.
        a.showDialog(3);
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fieldsAndScrollSurviveARotation() throws Exception {
        // A minimal status page so the live fetch succeeds; the description is what this test is
        // after.
        final String base = serve(200, "<body>1,1,1,1,1,64,</body>");
        final ActivityController<Audio99622> c = Robolectric.buildActivity(Audio99622.class).setup();
        Audio99622 a = c.get();
        final StringBuilder lines = new StringBuilder("Notes");
        // 200 extra lines make the description tall enough for the dialog to scroll by 300 pixels.
        for (int i = 0; i < 200; i++) {
            lines.append(NL).append("line ").append(i);
        }
        a.playlist = playlist(a, "Audio99622/p", new AudioItem(base + "/live", "Radio",
                lines.toString(), TrackType.LIVE));
        a.refreshList(a.getListView());
        trackInfo(a, 0);
        runTasks();
        final ScrollView scroll = infoDialog(a).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        c.recreate();
        a = c.get();
        // Robolectric restores no managed dialog: show it again, as Activity.restoreManagedDialogs would.
        a.showDialog(2);
        ShadowLooper.idleMainLooper();
        final Dialog d = infoDialog(a);
        assertEquals("Radio", text(d, R.id.title_text));
        assertEquals(lines.toString(),
                section(d, R.id.description_heading, R.id.description_line, R.id.description_text));
        // The scroll offset comes back with the text rather than resetting to the top.
        assertEquals(300, ((ScrollView) d.findViewById(R.id.scrollview)).getScrollY());
    }

    /** Chooses "Track info" (group 6) in the context menu of a row. */
    private static void trackInfo(final Activity a, final int row) {
        // The item's id carries the row and group 6 selects Track info; onContextItemSelected must
        // report it handled.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(a.onContextItemSelected(item));
    }

    private static Playlist playlist(final Activity a, final String id, final AudioItem... items) {
        // Built with the activity as context and an explicit id, then filled with the given items
        // in order.
        return new PlaylistBuilder(a).setId(id).with(Arrays.asList(items)).build();
    }

    /** Registers a tag for an asset, keyed as the retriever will see its descriptor. */
    private static void tag(final Activity a, final String asset, final int key, final String value)
            throws IOException {
        // Left open, as the screens leave theirs: closing one fails under Robolectric on Java 17.
        final AssetFileDescriptor afd = a.getAssets().openFd(asset);
        // The key goes through the descriptor transform set in setUp, so it matches the asset by
        // its offset whichever descriptor the screen opens.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                key, value);
    }

    /** Runs each queued background task on its own thread, then what it posted to the main looper. */
    private void runTasks() throws InterruptedException {
        // Idling first runs any pre-execute work the main thread has posted before the background
        // step.
        ShadowLooper.idleMainLooper();
        while (!this.work.isEmpty()) {
            // Each task taken off the queue runs on a fresh thread, in the order it was queued.
            final Thread thread = new Thread(this.work.remove(0));
            thread.start();
            // Waits at most five seconds and fails if the task is still running, instead of
            // hanging the test.
            thread.join(5000);
            assertFalse(thread.isAlive());
            // Runs onPostExecute and anything else the task posted to the main thread.
            ShadowLooper.idleMainLooper();
        }
    }

    private String serve(final int code, final String body) throws IOException {
        // Port 0 takes any free port, read back below for the base URL; the field holds the latest
        // server, which tearDown stops.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requests.add(exchange.getRequestURI().getPath());
            final byte[] bytes = body.getBytes("UTF-8");
            // The length is the byte count of the UTF-8 body, so the response is sent whole.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** The track info dialog, which must be showing. */
    private static Dialog infoDialog(final Activity a) {
        final Dialog d = shadowOf(a).getDialogById(2);
        // Fails if dialog 2 was never created, was removed, or has been dismissed.
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static String text(final Dialog d, final int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A section's text when its heading, rule and text all show, null when all three are hidden. */
    private static String section(final Dialog d, final int heading, final int line, final int text) {
        // Counting the visible parts lets a section with some parts shown and others hidden fail
        // instead of passing as shown or hidden.
        final int shown = (d.findViewById(heading).getVisibility() == View.VISIBLE ? 1 : 0)
                + (d.findViewById(line).getVisibility() == View.VISIBLE ? 1 : 0)
                + (d.findViewById(text).getVisibility() == View.VISIBLE ? 1 : 0);
        if (shown == 0) {
            return null;
        }
        if (shown != 3) {
            fail("section partly shown");
        }
        return text(d, text);
    }
}
