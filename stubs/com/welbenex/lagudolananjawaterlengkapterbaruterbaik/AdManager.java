package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Shows no ads: the screens run without an ad service. They hand it their ad container
 * (contentAdLayout), which stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    /** Loads no banner; the layout stays empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Called when the screen comes back; there are no banners to resume. */
    static void resume() {
    }
}
