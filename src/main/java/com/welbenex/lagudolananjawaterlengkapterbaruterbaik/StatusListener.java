package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/**
 * Told by an AudioCacheMap about every change of one of its items.
 */
interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.Status status);
}
