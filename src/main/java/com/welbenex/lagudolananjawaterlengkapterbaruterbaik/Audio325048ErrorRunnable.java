package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.widget.Toast;

final class Audio325048ErrorRunnable implements Runnable {
    final Audio325048 owner;

    Audio325048ErrorRunnable(Audio325048 self) {
        owner = self;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
