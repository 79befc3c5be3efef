package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are streamed; this build offers no other player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
