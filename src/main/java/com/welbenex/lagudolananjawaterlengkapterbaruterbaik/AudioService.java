package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service that every screen binds and starts. */
public class AudioService extends Service {

    /** Mixed case: the STATE broadcast extra carries these names. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
