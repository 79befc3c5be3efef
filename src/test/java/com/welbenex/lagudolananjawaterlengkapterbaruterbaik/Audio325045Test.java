package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio325045Test extends ScreenTestBase<Audio325045> {
    private static final String PLAYLIST_FILE = "Audio325045_playlist.json";

    public Audio325045Test() {
        super(Audio325045.class);
    }

    private void awaitTrackInfo() throws Exception {
        TrackInfoTask task = screen.trackInfoTask;
        if (task != null)
            task.get();
        host.settle();
    }

    @Test
    public void listShowsTheShippedTracks() {
        launch();
        assertEquals("[Tone C, Tone D, Tone E]", rowTitles().toString());
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone D", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevious() {
        launch();
        click(R.id.next);
        assertEquals("Tone D", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(R.id.play);
        click(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone D", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(1000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        host.settle();
        assertEquals(600, service.getPosition());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesChangeAndAreRemembered() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Tone E", sharedText());
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        // The device reads the tags of the packaged file that the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio325045/playlist_0/tone_c.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scale");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        launch();
        contextMenu(0, 6);
        awaitTrackInfo();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Scale", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone in C", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        String stream = streamServer(200, "<html><body>3,1,9,100,5,128,Radio Song</body></html>");
        // A saved playlist that holds a live stream: the screen loads it instead of expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio325045/playlist_0";
        expander.playlistId = Audio325045.class.getName();
        Playlist saved = expander.expand(new String[]{stream},
                new String[]{"Radio"}, new String[]{"A live stream"}, new String[]{"live"}).build();
        new Playlist.PlaylistLoader(saved).save(app, PLAYLIST_FILE);
        launch();
        assertEquals("[Radio]", rowTitles().toString());
        contextMenu(0, 6);
        awaitTrackInfo();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Radio Song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Listeners: 3 (5 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void setAsNotificationSoundGoesThroughThePermissions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(1, 2);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf((Application) app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone D", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio325045/playlist_0", set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void stopStopsPlayback() {
        launch();
        click(R.id.play);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playlistIsExpandedRefreshedSavedAndLoadedNextTime() {
        playlistIsExpandedRefreshedSavedAndLoadedNextTime(PLAYLIST_FILE, "[Tone C, Tone D, Tone E]");
    }

    @Test
    public void nextBeforeThePlaylistArrivesSaysThereIsNone() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, Audio325045.class);
        screen = Robolectric.buildActivity(Audio325045.class, launcher).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((Application) app).peekNextStartedService());
    }
}
