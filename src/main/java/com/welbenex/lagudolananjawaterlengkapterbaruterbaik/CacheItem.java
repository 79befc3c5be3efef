package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/**
 * One entry of an AudioCacheMap. Callers read the fields; AudioCacheMap's setters write them.
 */
class CacheItem {
    /**
     * READY: idle after a delete, or already cached. NONE: not downloaded (the screens). The
     * player states PLAYING, STREAMING, STOPPED and PAUSED are set by the screens.
     */
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED }

    /** The file is downloaded and kept. */
    boolean pinned;
    /** Absolute path of the local file, or "". */
    String path = "";
    Status state = Status.NONE;
    /** Resume position in ms. */
    int position;
    /** Duration in ms. */
    int duration;

    /** A new item for an unknown key; it belongs to no map. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
