package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/**
 * The app's download-cache policy. It needs no Context: this app keeps downloaded tracks and
 * downloads queued tracks on any network, so every check allows. Safe to call from any thread.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /** Whether AudioCacheService may start or delete downloads. */
    static boolean isAllowed() {
        return isCacheAllowed() && isDownloadAllowed();
    }

    /** Whether kept files count as cached; false would unpin every item. */
    static boolean isCacheAllowed() {
        return true;
    }

    /** Whether queued items are downloaded. */
    static boolean isDownloadAllowed() {
        return true;
    }
}
