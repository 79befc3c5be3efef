/*
 * Robolectric tests of the Audio325045 screen. After launch, the next, pause, play and prev
 * buttons move the service through the three tones of its playlist. Pressing next before any
 * playlist has arrived shows a toast while the service start is still requested.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class Audio325045Test extends ScreenTestBase<Audio325045> {
    /**
     * Gives the base the screen class, its playlist asset and the titles that playlist should
     * hold, in list form.
     */
    public Audio325045Test() {
        super(Audio325045.class, "Audio325045/playlist_0", "[Tone C, Tone D, Tone E]");
    }

    /**
     * Hands the base the track-info task the screen currently holds.
     */
    @Override
    TrackInfoTask trackInfoTask() {
        return screen.trackInfoTask;
    }

    @Test
    public void playPauseNextAndPrevious() {
        launch();
        // From the first tone, one next gives Tone D.
        click(R.id.next);
        assertEquals("Tone D", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        click(R.id.play);
        // Playback resumes before the next step, so the last assertion checks that next and prev
        // leave the player Playing.
        click(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone D", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void nextBeforeThePlaylistArrivesSaysThereIsNone() {
        // Built by hand instead of through launch, so no playlist has arrived when next is
        // clicked.
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app, Audio325045.class);
        screen = Robolectric.buildActivity(Audio325045.class, launcher).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf((Application) app).peekNextStartedService());
    }
}
