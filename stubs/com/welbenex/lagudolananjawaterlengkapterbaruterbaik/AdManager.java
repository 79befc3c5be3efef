package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it lets the screens run and shows no ads.
 * The screens hand it their ad container (contentAdLayout), which stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in leaves it empty. */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the banners after the screen comes back; the stand-in has none. */
    static void resume() {
    }
}
