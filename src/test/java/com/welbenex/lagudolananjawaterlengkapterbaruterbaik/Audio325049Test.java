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
public class Audio325049Test extends ScreenTestBase<Audio325049> {
    public Audio325049Test() {
        super(Audio325049.class, "Audio325049/playlist_3", "[Tone A, Tone B, Tone C2]");
    }

    /**
     * A saved playlist with a live stream at a loopback server whose status page answers with the
     * given status (and page): the screen loads it instead of expanding.
     */
    private void launchWithLiveStream(int status, String page) throws Exception {
        String stream = streamServer(status, page);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio325049/playlist_3";
        expander.playlistId = Audio325049.class.getName();
        new Playlist.PlaylistLoader(expander.expand(new String[]{stream}, new String[]{"Radio"},
                new String[]{"A live stream"}, new String[]{"live"}).build()).save(app, "Audio325049_playlist.json");
        launch();
        assertEquals("[Radio]", rowTitles().toString());
    }

    private void awaitTrackInfo() throws Exception {
        TrackInfoTask task = screen.infoTask;
        if (task != null)
            task.get();
        host.settle();
    }

    private View trackInfoDialog() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        list().getChildAt(2).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone C2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevious() {
        launch();
        click(R.id.play);
        assertEquals("Tone A", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(R.id.play);
        click(R.id.next);
        click(R.id.next);
        assertEquals("Tone C2", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Tone C2", sharedText());
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        // The device reads the tags of the packaged file that the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio325049/playlist_3/tone_a.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scale");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        launch();
        contextMenu(0, 6);
        awaitTrackInfo();

        View info = trackInfoDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Scale", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone in A", text(info, R.id.description_text));
        // The fetch is over: a save no longer records it as under way.
        assertNull(screen.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        launchWithLiveStream(200, "<html><body>3,1,9,100,5,128,Radio Song</body></html>");
        contextMenu(0, 6);
        awaitTrackInfo();

        View info = trackInfoDialog();
        assertTrue(text(info, R.id.title_text).endsWith("Radio Song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Listeners: 3 (5 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        launchWithLiveStream(404, "");
        contextMenu(0, 6);
        awaitTrackInfo();
        assertEquals("Radio", text(trackInfoDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(0, 6);
        awaitTrackInfo();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, statusPageHits.get());
    }

    @Test
    public void aLiveStreamCannotBeSetAsTheAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchWithLiveStream(200, "");
        contextMenu(0, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
