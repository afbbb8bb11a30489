/*
 * Drives AudioCacheService end to end under Robolectric. A local HttpServer on a free loopback
 * port serves audio, HTML or a slow chunked stream. The service is started with action intents,
 * and a receiver registered in setUp records every cache broadcast in order. Helpers start an
 * action, then poll by running delivery and checking a condition until it holds or five seconds
 * pass. The recorded list is cleared around each step so a wait only sees fresh broadcasts.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Issue 6: the audio cache. Downloads from a server on 127.0.0.1, deletes, and saves and loads the cache map,
 * through AudioCacheService's intents and the screens' cache connections.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every broadcast action the receiver listens for; the suffix names the
     * event.
     */
    private static final String CACHE = "com.ixderio.mp3dangdut.koplomonata.AudioCache.broadcast.";
    private static final byte[] TONE = new byte[20000];
    private static final String FROM = AudioCacheService.EXTRA_FROM_URI, TO = AudioCacheService.EXTRA_TO_PATH,
            NAME = AudioCacheService.EXTRA_FILENAME;

    private TestServices services;
    /** AudioCache broadcasts heard, in order. */
    private final List<Intent> heard = new ArrayList<Intent>();
    private HttpServer server;
    private ExecutorService pool;
    /**
     * Counts every request that reaches any served path, so tests can tell a fresh download from a
     * cache hit.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Written on a server thread and read on the test thread, hence volatile; holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    /** Holds the slow response until the test ends. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Byte casts wrap, so the entries cycle through a fixed pattern: index 37 gives 259,
        // stored as 3.
        for (int i = 0; i < TONE.length; i++) TONE[i] = (byte) (i * 7);
        // AsyncTasks (refresh, delete) run at once on the caller; their results go to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        this.services = new TestServices();
        final IntentFilter filter = new IntentFilter();
        // All nine broadcast suffixes are registered, so the order in heard reflects everything
        // the service reports.
        for (final String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED",
                "LOADED", "CANCELLED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + a);
        }
        // An intent filter only matches broadcasts whose categories it lists, so this line is
        // needed for a broadcast carrying DEFAULT to be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver only appends, so heard keeps duplicates and arrival order, which the
        // ordering assertions rely on.
        this.services.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                AudioCacheTest.this.heard.add(intent);
            }
        }, filter);
        // A cached pool lets a slow stream's handler keep running while other requests are served.
        this.pool = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, which serve reads back; a backlog of 0 means
        // the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(this.pool);
        this.server.start();
    }

    @After
    public void tearDown() {
        // Releasing the latch first ends any slow handler's wait loop, so its thread can finish
        // before the server and pool shut down.
        this.release.countDown();
        this.server.stop(0);
        this.pool.shutdownNow();
    }

    /** Serves body at path with the given Content-Type; returns its URL. */
    private String serve(final String path, final String type, final byte[] body, final CountDownLatch part) {
        // HttpServer matches contexts by path prefix, and creating the same path twice throws, so
        // each test serves distinct paths.
        this.server.createContext(path, exchange -> {
            this.requests.incrementAndGet();
            this.accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes the response chunked with no declared size, which the slow
            // stream needs; otherwise the exact body length is sent.
            exchange.sendResponseHeaders(200, part == null ? body.length : 0);
            final OutputStream out = exchange.getResponseBody();
            try {
                if (part == null) {
                    out.write(body);
                } else {
                    // A slow stream: a chunk every 20 ms until the client goes or the test ends.
                    for (int i = 0; i < 500 && !this.release.await(20, TimeUnit.MILLISECONDS); i++) {
                        out.write(body, 0, 512);
                        out.flush();
                        // Tells the test that at least one chunk went out, so the download is
                        // known to be in progress.
                        part.countDown();
                    }
                }
            } catch (final Exception e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        });
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with an action, as a caller does. */
    private void start(final String action, final String extra, final String value, final boolean flag) {
        final Intent intent = new Intent("com.ixderio.mp3dangdut.koplomonata.AudioCache.action." + action, null,
                this.services.app, AudioCacheService.class).putExtra(extra, value);
        // The flag asks for OVERWRITE and AUTOPLAY.
        if (flag) intent.putExtra("com.ixderio.mp3dangdut.koplomonata.extra.OVERWRITE", true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
        this.services.app.startService(intent);
    }

    /** Runs the started services and the main looper until the condition holds (at most 5 s). */
    private void until(final BooleanSupplier condition) throws InterruptedException {
        // Each round runs delivery, checks the condition and then sleeps 10 ms. The deadline is
        // wall-clock time, so there are up to about 500 rounds before the test fails.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            this.services.deliver();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The first AudioCache broadcast heard with this action, waited for. */
    private Intent await(final String action) throws InterruptedException {
        until(() -> heard(action) != null);
        return heard(action);
    }

    private Intent heard(final String action) {
        // Returns the earliest match in arrival order, so an older broadcast of the same action
        // wins unless heard is cleared first.
        for (final Intent i : this.heard) if (i.getAction().equals(CACHE + action)) return i;
        return null;
    }

    /** Downloads uri into the cache; returns the file's path. */
    private String download(final String uri, final boolean overwrite) throws InterruptedException {
        // Cleared before starting so an earlier DOWNLOADED cannot satisfy the wait, and cleared
        // again afterwards so the caller's next await sees only later broadcasts.
        this.heard.clear();
        start("DOWNLOAD", FROM, uri, overwrite);
        final String path = await("DOWNLOADED").getStringExtra(TO);
        this.heard.clear();
        return path;
    }

    /** Sends SAVE_CACHE or LOAD_CACHE for filename; returns the broadcast waited for (SAVED or LOADED). */
    private Intent file(final String action, final String filename, final String result)
            throws InterruptedException {
        this.heard.clear();
        start(action, NAME, filename, false);
        return await(result);
    }

    @Test
    public void downloadFetchesAudioIntoCacheAndBroadcastsPath() throws Exception {
        final String uri = serve("/tone.wav", "audio/x-wav", TONE, null);
        // The flag sets OVERWRITE and AUTOPLAY; the assertions below check that AUTOPLAY comes
        // back on DOWNLOADED.
        start("DOWNLOAD", FROM, uri, true);
        final Intent done = await("DOWNLOADED");
        assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        assertTrue(this.heard.indexOf(heard("DOWNLOADING")) < this.heard.indexOf(done));
        assertEquals(uri, done.getStringExtra(FROM));
        final File file = new File(done.getStringExtra(TO));
        assertEquals(new File(this.services.cache.getCachePath()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // The server recorded the request's Accept header; the service asks for any audio type.
        assertEquals("audio/*", this.accept);
        assertTrue(this.services.cache.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, this.services.cache.getItemStatus(uri));
    }

    @Test
    public void cachedFileIsServedAgainUnlessOverwrittenOrGone() throws Exception {
        final String uri = serve("/tone.wav", "audio/x-wav", TONE, null);
        final String path = download(uri, false);
        // A second request without overwrite is answered from the stored file, with the same path
        // and no new server hit.
        start("DOWNLOAD", FROM, uri, false);
        final Intent again = await("ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(TO));
        assertEquals(1, this.requests.get());
        // After a cache hit the item reports READY, not DOWNLOADED.
        assertEquals(CacheState.READY, this.services.cache.getItemStatus(uri));
        // OVERWRITE (with AUTOPLAY) fetches a new copy, and so does a request after the file is gone.
        final String fresh = download(uri, true);
        // Overwriting writes a new file under a different path instead of reusing the old one.
        assertNotEquals(path, fresh);
        assertEquals(2, this.requests.get());
        // Deleting the file without touching the map makes the next plain download fetch again, so
        // requests goes from 2 to 3.
        assertTrue(new File(fresh).delete());
        assertTrue(new File(download(uri, false)).exists());
        assertEquals(3, this.requests.get());
    }

    @Test
    public void deleteRemovesCachedFileAndClearsFlag() throws Exception {
        final String uri = serve("/tone.wav", "audio/x-wav", TONE, null);
        final String path = download(uri, false);
        start("DELETE", FROM, uri, false);
        final Intent deleted = await("DELETED");
        assertEquals(uri, deleted.getStringExtra(FROM));
        assertEquals(path, deleted.getStringExtra(TO));
        assertFalse(new File(path).exists());
        assertFalse(this.services.cache.isCached(uri));
        // After deletion the item is no longer cached and its state returns to READY, while the
        // broadcast still reports the old path.
        assertEquals(CacheState.READY, this.services.cache.getItemStatus(uri));
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        final AudioCacheService cache = this.services.cache;
        // The map is filled directly through the service's setters, so only SAVE_CACHE writes it
        // to disk.
        cache.setItemPath("u", "/cache/u");
        cache.setItemFlag("u", true);
        cache.setItemStatus("u", CacheState.DOWNLOADED);
        assertEquals("my_cache.dat", file("SAVE_CACHE", "my_cache.dat", "SAVED")
                .getStringExtra(NAME));
        // Changing the map after saving means only a successful load can restore the flag and path
        // checked below.
        cache.setItemFlag("u", false);
        cache.setItemPath("u", "");
        assertEquals("my_cache.dat", file("LOAD_CACHE", "my_cache.dat", "LOADED")
                .getStringExtra(NAME));
        assertTrue(cache.isCached("u"));
        assertEquals("/cache/u", cache.getItemPath("u"));
        assertEquals(CacheState.DOWNLOADED, cache.getItemStatus("u"));
        // The loaded map still reports its changes.
        cache.setItemStatus("u", CacheState.QUEUED);
        // heard was cleared by file, so this STATUS_CHANGE comes from the setter just above, which
        // shows the loaded map still reports its changes.
        assertEquals("QUEUED", await("STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void screenBindsCacheAndLoadsItsMap() throws Exception {
        final AudioCacheService cache = this.services.cache;
        cache.setItemFlag("u", true);
        // Saved under the file name this screen loads, so starting the screen must restore the
        // flag that is cleared next.
        file("SAVE_CACHE", "Audio113462_cache.dat", "SAVED");
        cache.setItemFlag("u", false);
        this.heard.clear();
        final ActivityController<Audio113462> screen = Robolectric.buildActivity(Audio113462.class).setup();
        assertEquals("Audio113462_cache.dat", await("LOADED").getStringExtra(NAME));
        // The screen holds the very service instance, not a copy.
        assertSame(cache, screen.get().audioCacheService);
        assertTrue(screen.get().cacheBound);
        assertEquals("Audio113462_cache.dat", cache.loadedFile);
        assertTrue(cache.isCached("u"));
        // Pausing and stopping unbinds: cacheBound turns false and exactly one connection of this
        // screen's type is recorded as unbound.
        screen.pause().stop();
        assertFalse(screen.get().cacheBound);
        assertEquals(1, shadowOf(this.services.app).getUnboundServiceConnections().stream()
                .filter(c -> c instanceof Audio113462CacheConnection).count());
    }

    @Test
    public void cacheRefreshResetsStaleStatesMarksCurrentAndStartsQueuedOnWifi() throws Exception {
        // Every data source reports a 60 s duration, so playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final AudioCacheService cache = this.services.cache;
        final ShadowConnectivityManager network = shadowOf((ConnectivityManager) this.services.app
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // The same checks run for each screen, and each screen gets its own served path because
        // contexts cannot repeat.
        for (final Class<? extends SherlockListActivity> type : Arrays.asList(Audio112689.class,
                Audio113462.class, Audio99622.class)) {
            // Wi-Fi starts disconnected, so queued items must not download yet.
            network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
            this.heard.clear();
            final ActivityController<? extends SherlockListActivity> controller =
                    Robolectric.buildActivity(type).setup();
            final SherlockListActivity screen = controller.get();
            await("LOADED");
            final Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
            final String queued = serve("/" + type.getSimpleName() + ".wav", "audio/x-wav", TONE, null);
            // The query string keeps the same server context, since matching is by path, but gives
            // a distinct cache key.
            final String stream = queued + "?stream";
            playlist.getTracks().add(new AudioItem(queued, "Queued", "", TrackType.REMOTE));
            playlist.getTracks().add(new AudioItem(stream, "Stream", "", TrackType.REMOTE));
            // Queued is the item waiting for Wi-Fi. Item 1 is marked PLAYING although it is not
            // playing, so the refresh has a stale state to reset.
            cache.setItemStatus(queued, CacheState.QUEUED);
            final String stale = playlist.getItem(1).getUri();
            cache.setItemStatus(stale, CacheState.PLAYING);
            // Clicks the last row, the stream entry, so it becomes the playing item.
            shadowOf(screen.getListView()).performItemClick(playlist.size() - 1);
            this.services.deliver();
            assertTrue(this.services.audio.isPlaying());
            // Mobile data only: no download starts.
            ReflectionHelpers.callInstanceMethod(screen, "notifyCacheChanged");
            assertNull(shadowOf(this.services.app).peekNextStartedService());
            this.services.deliver();
            // The refresh marks the playing remote item STREAMING, turns the stale PLAYING state
            // into STOPPED and leaves the queued item alone.
            assertEquals(CacheState.STREAMING, cache.getItemStatus(stream));
            assertEquals(CacheState.STOPPED, cache.getItemStatus(stale));
            assertEquals(CacheState.QUEUED, cache.getItemStatus(queued));
            network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            // With Wi-Fi connected, the same refresh now starts the download of the queued item.
            ReflectionHelpers.callInstanceMethod(screen, "notifyCacheChanged");
            assertEquals(queued, await("DOWNLOADED").getStringExtra(FROM));
            assertTrue(cache.isCached(queued));
            controller.pause().stop();
        }
    }

    @Test
    public void htmlPageAndHttpErrorAreRefused() throws Exception {
        // Served as HTML, which the service must refuse instead of caching.
        final String page = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), null);
        start("DOWNLOAD", FROM, page, false);
        assertTrue(await("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheState.ERROR, this.services.cache.getItemStatus(page));
        assertFalse(this.services.cache.isCached(page));
        assertFalse(new File(this.services.cache.getItemPath(page)).exists());
        this.heard.clear();
        // No context matches this path prefix, so the server itself answers 404.
        final String missing = page.replace("/page", "/missing/tone.wav");
        start("DOWNLOAD", FROM, missing, false);
        assertTrue(await("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final CountDownLatch part = new CountDownLatch(1);
        final String uri = serve("/slow.wav", "audio/x-wav", TONE, part);
        start("DOWNLOAD", FROM, uri, false);
        await("DOWNLOADING");
        // Waiting for a chunk makes sure the cancel hits a transfer in progress, not one still
        // connecting.
        assertTrue(part.await(5, TimeUnit.SECONDS));
        final String path = this.services.cache.getItemPath(uri);
        this.services.cache.cancelDownload(uri);
        // Cancellation finishes asynchronously, so the state is polled until it reads CANCELLED.
        until(() -> this.services.cache.getItemStatus(uri) == CacheState.CANCELLED);
        assertNull(heard("DOWNLOADED"));
        assertFalse(this.services.cache.isCached(uri));
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part companion may be left behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void missingMapLoadsEmptyAndCorruptMapIsAnError() throws Exception {
        final AudioCacheService cache = this.services.cache;
        cache.setItemFlag("u", true);
        // Loading a file that does not exist still reports LOADED, records the name and empties
        // the map.
        file("LOAD_CACHE", "none.dat", "LOADED");
        assertEquals("none.dat", cache.loadedFile);
        assertFalse(cache.hasItem("u"));
        // Set again so the check below can show that a failed load leaves the map untouched.
        cache.setItemFlag("u", true);
        // A truncated file, and one with an unknown state name.
        for (final String state : new String[] {null, "BOGUS"}) {
            final DataOutputStream out = new DataOutputStream(
                    this.services.app.openFileOutput("bad.dat", Context.MODE_PRIVATE));
            out.writeInt(1);
            if (state != null) {
                out.writeUTF("v");
                out.writeUTF("/cache/v");
                out.writeUTF(state);
                out.writeBoolean(true);
                out.writeInt(0);
            }
            out.close();
            this.heard.clear();
            start("LOAD_CACHE", NAME, "bad.dat", false);
            // Each bad file gives ERROR and no LOADED, keeps the old file name and leaves the flag
            // set.
            await("ERROR");
            assertNull(heard("LOADED"));
            assertEquals("none.dat", cache.loadedFile);
            assertTrue(cache.isCached("u"));
        }
    }

    @Test
    public void switchingScreensSavesTheOldMapBeforeLoadingTheNew() throws Exception {
        final ActivityController<Audio112689> first = Robolectric.buildActivity(Audio112689.class).setup();
        assertEquals("Audio112689_cache.dat", await("LOADED").getStringExtra(NAME));
        final AudioCacheService cache = this.services.cache;
        cache.setItemFlag("u", true);
        // The flag is set while the first map is loaded. heard is cleared after the stop, so the
        // SAVED found below comes from starting the second screen.
        first.pause().stop();
        this.heard.clear();
        final Activity second = Robolectric.buildActivity(Audio99622.class).setup().get();
        assertEquals("Audio99622_cache.dat", await("LOADED").getStringExtra(NAME));
        final Intent saved = heard("SAVED");
        assertEquals("Audio112689_cache.dat", saved.getStringExtra(NAME));
        // The save of the old map must be reported before the load of the new one.
        assertTrue(this.heard.indexOf(saved) < this.heard.indexOf(heard("LOADED")));
        assertTrue(second.getFileStreamPath("Audio112689_cache.dat").exists());
        assertEquals("Audio99622_cache.dat", cache.loadedFile);
        // The new map lacks the key, which shows it replaced the old map instead of merging with
        // it.
        assertFalse(cache.hasItem("u"));
    }
}
