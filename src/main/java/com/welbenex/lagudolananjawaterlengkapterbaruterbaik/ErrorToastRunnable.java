/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio325046 owner;

    ErrorToastRunnable(Audio325046 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
