/*
 * Drives the three playlist screens, AudioService and SetRingtoneService under Robolectric. Each
 * test opens a screen or starts a service, acts through views, menus or intents, and calls
 * services.deliver() so the queued work is handled. It then checks the service state, the widgets
 * and the broadcast actions. Every source reports a 5000 ms length, so looper time passed with
 * elapse() is what advances playback and ends tracks. The data-source transform set before each
 * test is static in DataSource, so it must be reset after each test.
 */
package com.ixderio.mp3dangdut.koplomonata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 4: playback through AudioService from the playlist screens, and a track set as ringtone, notification or
 * alarm sound through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRingtoneTest {

    /**
     * Length in ms that every source reports unless a test registers its own media info: 5000
     * shows as 0:05, and elapse(DURATION + 100) carries playback just past a track's end.
     */
    private static final int DURATION = 5000;
    /**
     * Replaced on every open(), so the audio service, application and broadcast list checked
     * afterwards belong to the screen just opened.
     */
    private TestServices services;

    @Before
    public void mediaInfo() {
        // An asset is known by its offset in the package, so one asset can be made to fail.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source, URLs included, gets the same length and a preparation delay of 0, so a
        // track is prepared as soon as its command is delivered.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Storage stays mounted for the ringtone tests; the refusal test unmounts it to reach the
        // storage message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void resetDataSource() {
        // The transform is static state, so without this reset the offset-based keys would apply
        // to later tests as well.
        DataSource.reset();
    }

    /**
     * Makes new TestServices before building the screen, so the screen binds to this test's
     * services. setup() takes the screen through create, start and resume, and deliver() then lets
     * the bind finish before the caller reads any view.
     */
    private <A extends Activity> A open(final Class<A> screen) {
        this.services = new TestServices();
        final A activity = Robolectric.buildActivity(screen).setup().get();
        this.services.deliver();
        return activity;
    }

    /**
     * Clicks through the ListView with the row's child view and adapter id, as a real tap does.
     * Position must be a row that is laid out; otherwise getChildAt gives null.
     */
    private void tap(final Activity activity, final int position) {
        final ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        this.services.deliver();
    }

    /**
     * deliver() afterwards lets the service handle whatever command the click sent.
     */
    private void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        this.services.deliver();
    }

    /**
     * Moves the main looper's clock forward, which runs the screen's timed updaters and the shadow
     * player's completion and error events that fall within that window.
     */
    private static void elapse(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title from the adapter's AudioItem, so the expected text comes from the same data
     * the row is built from.
     */
    private static String title(final Activity activity, final int position) {
        return ((AudioItem) ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(position))
                .getTitle();
    }

    /**
     * Playing is shown by the title together with the pause button replacing the play button.
     */
    private static void assertShowsPlaying(final Activity activity, final String title) {
        assertEquals(title, text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** A position reached from the given one: idling the looper lets a few ms of playback pass. */
    private static void assertFrom(final int from, final int position) {
        // From 3000, for example, any value from 3000 to 3099 passes.
        assertTrue(position + " from " + from, position >= from && position < from + 100);
    }

    /**
     * Builds the key the player will see for this asset: with the transform set before each test
     * it depends only on the start offset, so addException can make just this one file fail.
     */
    private static DataSource assetSource(final String path) throws IOException {
        final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        final DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength());
        // Only the offset and length went into the source, so the descriptor can be closed before
        // the source is used.
        afd.close();
        return source;
    }

    /**
     * Keeps only what follows the last dot of each action, so an action ending in .TRACK_CHANGED
     * gives TRACK_CHANGED. The list covers the whole test, so callers compare sizes before and
     * after an action.
     */
    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<String>();
        for (final Intent intent : shadowOf(this.services.app).getBroadcastIntents()) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * For each screen, tapping row 1 must start playback, show the 0:05 total, mark the row, and
     * after 2500 ms show 0:02 with the bar at 2000 or more but under 2500.
     */
    @Test
    public void tappingARowPlaysItOnEachScreen() {
        for (final Class<? extends Activity> screen : Arrays.asList(Audio112689.class, Audio113462.class,
                Audio99622.class)) {
            final Activity activity = open(screen);
            tap(activity, 1);
            assertEquals(screen.getName(), PlaybackState.Playing, this.services.audio.getState());
            assertShowsPlaying(activity, title(activity, 1));
            assertEquals("0:05", text(activity, R.id.time_total));
            final ListView list = activity.findViewById(android.R.id.list);
            assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.row_state)
                    .getVisibility());
            // The 1 s updater moves the bar and the time.
            elapse(2500);
            // 2500 ms holds two ticks of the updater, so the time reads 0:02, not 0:03.
            assertEquals(screen.getName(), "0:02", text(activity, R.id.time_current));
            final int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
            assertTrue(progress >= 2000 && progress < 2500);
        }
    }

    @Test
    public void transportButtonsAndMenuStop() {
        final Audio112689 activity = open(Audio112689.class);
        tap(activity, 0);
        elapse(1500);
        click(activity, R.id.pause);
        assertEquals(PlaybackState.Paused, this.services.audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Read right after pausing, so the reads below can show that the position did not move.
        final int pausedAt = this.services.audio.getPosition();
        // The time blinks while paused, and the position holds.
        final View time = activity.findViewById(R.id.time_current);
        // The blink switches the time's visibility every 500 ms: hidden after the first half
        // second, shown again after the second.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(pausedAt, this.services.audio.getPosition());
        // Play resumes the same track where it was, with no new preparation.
        final int before = broadcasts().size();
        click(activity, R.id.play);
        assertShowsPlaying(activity, "Morning Tone");
        assertFrom(pausedAt, this.services.audio.getPosition());
        assertFalse(broadcasts().subList(before, broadcasts().size()).contains("TRACK_CHANGED"));
        // Row 0 is Morning Tone and row 1 Daybreak Tone, so next and then prev return to the
        // first.
        click(activity, R.id.next);
        assertShowsPlaying(activity, "Daybreak Tone");
        click(activity, R.id.prev);
        assertShowsPlaying(activity, "Morning Tone");
        // The menu item bypasses the click helper, so deliver() is called by hand below.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        this.services.deliver();
        assertEquals(PlaybackState.Stopped, this.services.audio.getState());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
        // After stop the service keeps no track: no current item and a position of -1.
        assertFalse(this.services.audio.hasTrack());
        assertNull(this.services.audio.getCurrentItem());
        assertEquals(-1, this.services.audio.getPosition());
    }

    @Test
    public void leavingUnbindsAndComingBackShowsThePausedTrack() {
        // Built by hand to keep the controller, which the lifecycle calls below need and open()
        // does not return.
        this.services = new TestServices();
        final ActivityController<Audio112689> screen = Robolectric.buildActivity(Audio112689.class).setup();
        this.services.deliver();
        final Audio112689 activity = screen.get();
        tap(activity, 1);
        click(activity, R.id.pause);
        // Baseline count, so the check below counts only connections released by stopping the
        // screen.
        final int unbound = shadowOf(this.services.app).getUnboundServiceConnections().size();
        screen.pause().stop();
        // Stopping the screen releases exactly two more service connections.
        assertEquals(unbound + 2, shadowOf(this.services.app).getUnboundServiceConnections().size());
        // Coming back binds again; deliver() lets the binding report the paused track before the
        // title is read.
        screen.restart().resume();
        this.services.deliver();
        assertEquals("Daybreak Tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertShowsPlaying(activity, "Daybreak Tone");
    }

    @Test
    public void seekBarSeeksWhileThisListPlays() {
        final Audio112689 activity = open(Audio112689.class);
        final SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar stays disabled until a track of this list plays.
        assertFalse(bar.isEnabled());
        tap(activity, 0);
        assertTrue(bar.isEnabled());
        // Calls the listener directly with fromUser true, as dragging the bar would; 3000 ms must
        // seek the service and show 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        this.services.deliver();
        assertFrom(3000, this.services.audio.getPosition());
        assertEquals("0:03", text(activity, R.id.time_current));
        assertEquals(3000, bar.getProgress());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        final Audio112689 activity = open(Audio112689.class);
        // Off: the next track, then stop after the last.
        tap(activity, 1);
        // From row 1, the end of Daybreak Tone leads on to Noon Tone, the last row; its end then
        // stops playback.
        elapse(DURATION + 100);
        assertShowsPlaying(activity, "Noon Tone");
        elapse(DURATION + 100);
        assertEquals(PlaybackState.Stopped, this.services.audio.getState());
        assertEquals("No track", text(activity, R.id.track_title));
        // One: the same track again.
        click(activity, R.id.indicator_repeat_box);
        tap(activity, 2);
        elapse(DURATION + 100);
        assertShowsPlaying(activity, "Noon Tone");
        // A replay starts over, so a position under 1000 ms shows the track restarted rather than
        // continued.
        assertTrue(this.services.audio.getPosition() < 1000);
        // All: wrap to the first.
        click(activity, R.id.indicator_repeat_box);
        // Only DURATION is waited here because the replay has already run about 100 ms; Noon Tone
        // ends and repeat all wraps to row 0.
        elapse(DURATION);
        assertShowsPlaying(activity, "Morning Tone");
    }

    @Test
    public void endOfTrackFollowsTheShuffledOrder() {
        final Audio112689 activity = open(Audio112689.class);
        // The last row, then shuffle: the current track heads the new order, so the other two follow it.
        tap(activity, 2);
        click(activity, R.id.indicator_shuffle_box);
        final List<String> heard = new ArrayList<String>();
        // Records one title per track until playback stops; the cap of 5 ends the loop if playback
        // kept going.
        while (this.services.audio.isPlaying() && heard.size() < 5) {
            heard.add(text(activity, R.id.track_title));
            elapse(DURATION + 100);
        }
        // Three titles, then Stopped: each track played once, Noon Tone first and the other two in
        // either order.
        assertEquals(3, heard.size());
        assertEquals("Noon Tone", heard.get(0));
        assertTrue(heard.containsAll(Arrays.asList("Morning Tone", "Daybreak Tone")));
        assertEquals(PlaybackState.Stopped, this.services.audio.getState());
    }

    @Test
    public void unplayableSourceShowsItsMessageThenStopped() throws IOException {
        // Only the source with the noon_tone asset's offset throws on preparation, so the other
        // rows still play.
        ShadowMediaPlayer.addException(assetSource("Audio112689/noon_tone.wav"), new IOException("Bad audio"));
        final Audio112689 activity = open(Audio112689.class);
        tap(activity, 2);
        assertEquals(PlaybackState.Stopped, this.services.audio.getState());
        // The exception's message takes the place of the track title.
        assertEquals("Bad audio", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final List<String> sent = broadcasts();
        // ERROR is the last broadcast, and a STATE_CHANGED was sent somewhere before it.
        assertEquals("ERROR", sent.get(sent.size() - 1));
        assertTrue(sent.contains("STATE_CHANGED"));
    }

    @Test
    public void remoteSourceStreamsItsUrlAndAnErrorWhilePlayingStops() throws IOException {
        // Port 0 takes a free port, read back below to build the URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // The error fires with MEDIA_ERROR_UNKNOWN and extra MEDIA_ERROR_IO once playback
            // reaches 1000 ms, so the elapse(1500) below passes it.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
            // No screen is opened: the playlist is handed straight to the service, and an
            // ACTION_PLAY intent with track index 0 starts it.
            this.services = new TestServices();
            final Playlist list = new Playlist("Remote/list", "Remote", null, null, null, null, null,
                    Arrays.asList(new AudioItem(url, "Stream", "", TrackType.REMOTE)));
            this.services.audio.setPlaylist(list);
            this.services.app.startService(new Intent(AudioService.ACTION_PLAY, null, this.services.app,
                    AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
            this.services.deliver();
            assertEquals(PlaybackState.Playing, this.services.audio.getState());
            // The Playlist object itself also records the Playing state.
            assertEquals(PlaybackState.Playing, list.getState());
            assertTrue(this.services.audio.isStreaming());
            elapse(1500);
            assertEquals(PlaybackState.Stopped, this.services.audio.getState());
            final List<Intent> sent = shadowOf(this.services.app).getBroadcastIntents();
            final Intent last = sent.get(sent.size() - 1);
            assertEquals(AudioService.BROADCAST_ACTION_ERROR, last.getAction());
            assertTrue(last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).startsWith("Playback error"));
        } finally {
            // Closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    /**
     * The group picks the sound and the item id is the row: group 1 is ringtone, 2 notification
     * sound and 3 alarm sound, as the refusal messages below show.
     */
    private static RoboMenuItem contextItem(final int group, final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Reads the whole asset in 8192-byte chunks, so the copy the service writes can be compared
     * byte for byte.
     */
    private static byte[] asset(final String path) throws IOException {
        final InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void notificationSoundCopiesTheTrackAndBecomesTheDefault() throws IOException {
        final Audio112689 activity = open(Audio112689.class);
        // Uses the resolver of SetRingtoneService's context, since that is where the insert and
        // the write happen.
        final ShadowContentResolver resolver = shadowOf(
                this.services.other(SetRingtoneService.class.getName()).getContentResolver());
        // Robolectric numbers a test's first insert 1.
        final Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to the new entry go into copy rather than a file.
        resolver.registerOutputStream(entry, copy);
        // Group 2, row 0: Morning Tone as the notification sound.
        assertTrue(activity.onContextItemSelected(contextItem(2, 0)));
        this.services.deliver();
        assertTrue(broadcasts().contains("RINGTONE_SET"));
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(this.services.app,
                RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset("Audio112689/morning_tone.wav"), copy.toByteArray());
        // The one insert must flag the entry as a notification and not as a ringtone.
        final ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void soundThatCannotBeReadBroadcastsError() {
        this.services = new TestServices();
        // An ASSET item whose file does not exist must give ERROR, no RINGTONE_SET, and no alarm
        // default.
        this.services.app.startService(new Intent(this.services.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Gone", "", TrackType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio112689")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        this.services.deliver();
        assertTrue(broadcasts().contains("ERROR"));
        assertFalse(broadcasts().contains("RINGTONE_SET"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.services.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void ringtoneRefusalsToastAndStartNothing() {
        final Audio112689 activity = open(Audio112689.class);
        final TelephonyManager phone = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE makes the device report no telephony.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the context menu offers no ringtone, only the other two sounds.
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu for row 0, whose child view is passed with id 0.
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0));
        final List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertFalse(groups.contains(1));
        assertTrue(groups.containsAll(Arrays.asList(2, 3)));
        // Choosing group 1 anyway gives the wifi refusal toast.
        activity.onContextItemSelected(contextItem(1, 0));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A one-track LIVE list replaces the screen's playlist, so the notification request is
        // refused as a live stream.
        activity.playlist = new Playlist("Audio112689/live", "Live", null, null, null, null, null,
                Arrays.asList(new AudioItem("http://127.0.0.1/live", "Live", "", TrackType.LIVE)));
        activity.onContextItemSelected(contextItem(2, 0));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "notification sound"),
                ShadowToast.getTextOfLatestToast());
        // Unmounted storage makes the alarm request fail on storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(contextItem(3, 0));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "alarm sound"),
                ShadowToast.getTextOfLatestToast());
        // None of the three refusals may have started a service.
        assertNull(shadowOf(this.services.app).getNextStartedService());
    }
}
