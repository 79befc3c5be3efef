/*
 * Robolectric tests of the Audio325046 screen. Play, pause, next and prev step through its
 * three-tone playlist. Choosing the alarm entry in a live stream's row menu shows a refusal toast
 * and starts no service.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio325046Test extends ScreenTestBase<Audio325046> {
    public Audio325046Test() {
        super(Audio325046.class, "Audio325046/playlist_1", "[Tone D, Tone E, Tone F]");
    }

    @Override
    TrackInfoTask trackInfoTask() {
        return screen.trackInfoTask;
    }

    @Test
    public void playPauseNextAndPrevious() {
        launch();
        // Here play comes first, and the first title, Tone D, is playing.
        click(R.id.play);
        assertEquals("Tone D", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        // next is pressed while paused, yet the final assertion expects Playing.
        click(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        click(R.id.next);
        // Two nexts and one prev go from D to E to F and back to E.
        click(R.id.prev);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void aLiveStreamCannotBeAnAlarmSound() throws Exception {
        // With storage mounted and both the settings and storage permissions granted, the refusal
        // below can only come from the track being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launchWithLiveStream("http://127.0.0.1:9/stream");
        // Picks item 3 in the context menu of row 0, the live stream.
        contextMenu(0, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any service is started.
        assertNull(shadowOf((Application) app).peekNextStartedService());
    }
}
