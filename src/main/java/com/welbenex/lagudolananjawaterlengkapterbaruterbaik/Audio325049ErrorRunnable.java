/*
 * Posted work that removes Audio325049's dialog 3, then shows a long toast saying the track info
 * could not be got.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.widget.Toast;

final class Audio325049ErrorRunnable implements Runnable {
  final Audio325049 audio;

  Audio325049ErrorRunnable(Audio325049 activity) {
    this.audio = activity;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
