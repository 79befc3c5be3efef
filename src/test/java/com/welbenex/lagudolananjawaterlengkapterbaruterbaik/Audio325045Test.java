package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class Audio325045Test extends ScreenTestBase<Audio325045> {
    private static final String PLAYLIST_FILE = "Audio325045_playlist.json";

    public Audio325045Test() {
        super(Audio325045.class, "Audio325045/playlist_0", "[Tone C, Tone D, Tone E]");
    }

    private void awaitTrackInfo() throws Exception {
        TrackInfoTask task = screen.trackInfoTask;
        if (task != null)
            task.get();
        host.settle();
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
    public void nextBeforeThePlaylistArrivesSaysThereIsNone() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, Audio325045.class);
        screen = Robolectric.buildActivity(Audio325045.class, launcher).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((Application) app).peekNextStartedService());
    }
}
