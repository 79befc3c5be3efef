package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.os.AsyncTask;

/**
 * The track-info tasks the screens hold while the progress dialog shows, so that they can cancel
 * them. A cancelled task calls no listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
