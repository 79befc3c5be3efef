package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio325046Test extends ScreenTestBase<Audio325046> {
    private static final String FOLDER = "Audio325046/playlist_1";

    public Audio325046Test() {
        super(Audio325046.class, FOLDER, "[Tone D, Tone E, Tone F]");
    }

    /** A saved playlist that holds a live stream: the screen loads it instead of expanding. */
    private void launchWithLiveStream(String url) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = FOLDER;
        expander.playlistId = Audio325046.class.getName();
        new Playlist.PlaylistLoader(expander.expand(new String[]{url}, new String[]{"Radio"},
                new String[]{"A live stream"}, new String[]{"live"}).build()).save(app, "Audio325046_playlist.json");
        launch();
        assertEquals("[Radio]", rowTitles().toString());
    }

    private View awaitTrackInfo() throws Exception {
        TrackInfoTask task = screen.trackInfoTask;
        if (task != null)
            task.get();
        host.settle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone E", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevious() {
        launch();
        click(R.id.play);
        assertEquals("Tone D", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Tone D", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Tone F", sharedText());
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        // The device reads the tags of the packaged file that the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/tone_d.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scale");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        launch();
        contextMenu(0, 6);
        View info = awaitTrackInfo();

        assertEquals("Tone D", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Scale", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone in D", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        launchWithLiveStream(streamServer(200, "<html><body>3,1,9,100,5,128,Radio Song</body></html>"));
        contextMenu(0, 6);
        View info = awaitTrackInfo();

        assertTrue(text(info, R.id.title_text).endsWith("Radio Song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Listeners: 3 (5 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aLiveStreamCannotBeAnAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchWithLiveStream("http://127.0.0.1:9/stream");
        contextMenu(0, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) app).peekNextStartedService());
    }
}
