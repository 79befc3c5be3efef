/*
 * Robolectric tests for the Audio325049 screen, built on ScreenTestBase with this screen's class,
 * its playlist folder and its three expected track titles. The tests drive the screen through
 * clicks and context menus, then check the shared playback service, the screen's own fields and
 * the dialogs and toasts it shows. They also cover a live stream whose status page is missing and
 * a live stream offered as the alarm sound.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio325049Test extends ScreenTestBase<Audio325049> {
    public Audio325049Test() {
        // The third argument is the bracketed title list the base class checks this screen's
        // playlist against, in playlist order.
        super(Audio325049.class, "Audio325049/playlist_3", "[Tone A, Tone B, Tone C2]");
    }

    @Override
    TrackInfoTask trackInfoTask() {
        // The base class's shared track-info tests need this screen's task, which the screen keeps
        // in its infoTask field.
        return screen.infoTask;
    }

    @Test
    public void playPauseNextAndPrevious() {
        // Play starts at track 0 ("Tone A"). Two nexts from there reach index 2 ("Tone C2"), and
        // prev steps back to index 1 ("Tone B") without leaving the Playing state.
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
    @Override
    public void trackInfoOfAPackagedTrack() throws Exception {
        // The base test runs first, so the track-info dialog has been shown before pendingItem is
        // checked.
        super.trackInfoOfAPackagedTrack();
        // The fetch is over: a save no longer records it as under way.
        assertNull(screen.pendingItem);
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // A 404 with an empty body gives the screen no status page, so the dialog falls back to
        // the title "Radio".
        launchWithLiveStream(streamServer(404, ""));
        contextMenu(0, 6);
        assertEquals("Radio", text(awaitTrackInfo(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The same menu entry is opened a second time; the dialog still shows, yet the server
        // counts only one status-page request.
        contextMenu(0, 6);
        awaitTrackInfo();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, statusPageHits.get());
    }

    @Test
    public void aLiveStreamCannotBeSetAsTheAlarmSound() throws Exception {
        // Storage is mounted, writing settings is allowed and the storage permission is granted,
        // so none of these can be why the request is refused; only the track being a live stream
        // is left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchWithLiveStream(streamServer(200, ""));
        contextMenu(0, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
