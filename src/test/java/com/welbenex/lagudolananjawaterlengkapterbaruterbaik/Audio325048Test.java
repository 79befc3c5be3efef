/*
 * Robolectric tests of the Audio325048 screen: the playback buttons over its three-tone playlist,
 * the toast when no playlist has arrived yet, and the track-info dialog when a track's source
 * fails. For the last case, a saved playlist holding a live stream and a missing asset is written
 * before launch, and the screen loads it instead of expanding its own. The stream's status page is
 * read once and not again after it proves malformed.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class Audio325048Test extends ScreenTestBase<Audio325048> {
    /**
     * The file name PlaylistLoader.save writes the saved playlist to.
     */
    private static final String PLAYLIST_FILE = "Audio325048_playlist.json";

    public Audio325048Test() {
        super(Audio325048.class, "Audio325048/playlist_2", "[Tone G, Tone A, Tone B]");
    }

    @Override
    TrackInfoTask trackInfoTask() {
        return screen.trackInfoTask;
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

    /** A saved playlist of the given tracks: the screen loads it instead of expanding. */
    private void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        // name repeats the playlist asset passed to the base, and playlistId is the screen's class
        // name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio325048/playlist_2";
        expander.playlistId = Audio325048.class.getName();
        // Exactly two descriptions are given, one for each track passed in by the test below.
        Playlist saved = expander.expand(files, titles, new String[]{"A live stream", "A lost tone"}, types).build();
        new Playlist.PlaylistLoader(saved).save(app, PLAYLIST_FILE);
    }

    @Test
    public void trackInfoFallsBackWhenItsSourceFails() throws Exception {
        // The live track's source answers 200 with a body that is not seven comma-separated
        // fields, so reading it yields the malformed-page code.
        savePlaylist(new String[]{streamServer(200, "<html><body>not a status line</body></html>"), "lost.ogg"}, new String[]{"Radio", "Lost"}, new String[]{"live", "asset"});
        launch();
        // A packaged track that cannot be opened shows its title and description only.
        contextMenu(1, 6);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Lost", text(info, R.id.title_text));
        assertEquals("A lost tone", text(info, R.id.description_text));
        // An asset that could not be read has no tags, so the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // A stream whose status page is no status line is not asked again.
        contextMenu(0, 6);
        awaitTrackInfo();
        contextMenu(0, 6);
        awaitTrackInfo();
        // Only one request reached the status page across both asks, so the url was remembered
        // after the malformed response.
        assertEquals(1, statusPageHits.get());
        // The second ask still shows the info dialog, built from the empty info.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    @Test
    public void nextBeforeThePlaylistArrivesSaysThereIsNone() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, Audio325048.class);
        // Built by hand instead of through launch, so no playlist has arrived when next is
        // clicked; the service start is still requested.
        screen = Robolectric.buildActivity(Audio325048.class, launcher).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((Application) app).peekNextStartedService());
    }
}
