package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.Context;

/**
 * The application's own details, as its manifest gives them.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The application's theme resource. */
    static int getDefaultTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application's name, for texts such as the share text. */
    static String getLabel(Context context, int themeRes) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
