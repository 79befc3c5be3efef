/*
 * A posted runnable that removes the owner's dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
