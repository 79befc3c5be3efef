/*
 * Tests AudioService playing a two-track asset playlist ("Tone D", "Tone E") built by
 * PlaylistExpander, with each track lasting 1000 ms in ShadowMediaPlayer. The receiver flattens
 * state-change and now-playing broadcasts into one events list, so a run reads like "[Preparing,
 * Tone D, Playing]". send hands a command to the service and idles the main looper. afterTrackEnds
 * advances the clock past one track and reports the playlist index together with the events that
 * followed.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * State names and now-playing texts, mixed in the order the broadcasts arrive.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Each packaged tone plays for one second and is ready at once, as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio325046/playlist_1";
        expander.playlistId = PREFIX + "Audio325046";
        // The four arrays run in parallel: entry i of each gives the file, title, description and
        // type of track i.
        playlist = expander.expand(new String[] {"tone_d.ogg", "tone_e.ogg"}, new String[] {"Tone D", "Tone E"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // A broadcast that carries STATE adds that state; otherwise the now-playing text
                // is added.
                events.add(state != null ? state : intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
    }

    private void send(String action, int index) {
        // Tests pass -1 as the index for pause and stop, where no track is chosen.
        service.onStartCommand(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String afterTrackEnds() {
        events.clear();
        // 1001 ms is one millisecond past the 1000 ms track length, so the current track ends once
        // and the next, if one starts, is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        return playlist.getCurrentIndex() + " " + events;
    }

    @Test
    public void playPreparesThenPlaysInTheForeground() {
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Tone D, Playing]", events.toString());
        assertTrue(service.hasTrack());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent reopens the screen the playlist id names and flags
        // that it came from the notification.
        assertEquals(PREFIX + "Audio325046", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // Ending track 0 moves to index 1. Ending index 1 under the default mode stops at 1.
        // ALL_TRACKS wraps from 1 to 0, and ONE_TRACK starts index 0 again.
        assertEquals("1 [Preparing, Tone E, Playing]", afterTrackEnds());
        assertEquals("1 [Stopped]", afterTrackEnds());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        assertEquals("0 [Preparing, Tone D, Playing]", afterTrackEnds());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals("0 [Preparing, Tone D, Playing]", afterTrackEnds());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(context, "Audio325046_playlist.json");
        // With its playlist cleared, the service can reach the requested playlist only through the
        // PendingIntent in PLAYLIST_LOAD_INTENT.
        service.setPlaylist(null);
        Intent load = Audio325046_PlaylistManager.createLoadIntent(context, "Audio325046_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id).putExtra(PREFIX + "extra.TITLE", "Tone E")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The manager the service started runs here, and its result reaches the service when the
        // looper idles.
        Robolectric.buildIntentService(Audio325046_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Preparing, Tone E, Preparing, Tone E, Playing]", events.toString());
        assertTrue(service.getPlaylist().hasSameTracks(playlist));
        // The loaded playlist has the same tracks, and the TRACK_INDEX of 1 from the command is
        // now current.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseResumesAndStopEnds() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Two seconds with no input, twice the track length, must not end or resume the paused
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.isPaused());
        events.clear();
        send(service.getPlayAction(), 1);
        // Resuming emits only Playing, with no Preparing, so the paused track is kept rather than
        // loaded again.
        assertEquals("[Playing]", events.toString());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
