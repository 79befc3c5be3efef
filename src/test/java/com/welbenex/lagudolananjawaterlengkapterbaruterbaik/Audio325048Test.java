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
public class Audio325048Test extends ScreenTestBase<Audio325048> {
    private static final String PLAYLIST_FILE = "Audio325048_playlist.json";

    public Audio325048Test() {
        super(Audio325048.class, "Audio325048/playlist_2", "[Tone G, Tone A, Tone B]");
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
        assertEquals("Tone A", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevious() {
        launch();
        click(R.id.next);
        assertEquals("Tone A", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(R.id.play);
        click(R.id.next);
        assertEquals("Tone B", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch();
        menu(R.id.share);
        assertEquals("Listening to Tone G", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Tone B", sharedText());
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        // The device reads the tags of the packaged file that the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio325048/playlist_2/tone_g.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scale");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        launch();
        contextMenu(0, 6);
        awaitTrackInfo();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone G", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Scale", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A short tone in G", text(info, R.id.description_text));
    }

    /** A saved playlist of the given tracks: the screen loads it instead of expanding. */
    private void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio325048/playlist_2";
        expander.playlistId = Audio325048.class.getName();
        Playlist saved = expander.expand(files, titles, new String[]{"A live stream", "A lost tone"}, types).build();
        new Playlist.PlaylistLoader(saved).save(app, PLAYLIST_FILE);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        savePlaylist(new String[]{streamServer(200, "<html><body>3,1,9,100,5,128,Radio Song</body></html>")}, new String[]{"Radio"}, new String[]{"live"});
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
    public void trackInfoFallsBackWhenItsSourceFails() throws Exception {
        savePlaylist(new String[]{streamServer(200, "<html><body>not a status line</body></html>"), "lost.ogg"}, new String[]{"Radio", "Lost"}, new String[]{"live", "asset"});
        launch();
        // A packaged track that cannot be opened shows its title and description only.
        contextMenu(1, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("A lost tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // A stream whose status page is no status line is not asked again.
        contextMenu(0, 6);
        awaitTrackInfo();
        contextMenu(0, 6);
        awaitTrackInfo();
        assertEquals(1, statusPageHits.get());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    @Test
    public void nextBeforeThePlaylistArrivesSaysThereIsNone() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, Audio325048.class);
        screen = Robolectric.buildActivity(Audio325048.class, launcher).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((Application) app).peekNextStartedService());
    }
}
