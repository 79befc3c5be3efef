package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/**
 * A live stream's figures from its server's status page. {@link #empty()} is the one "no info"
 * instance; the screens compare with it by reference.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Nonzero when the stream is online. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String summary;

    /** The arguments come in the order of the status page's fields. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String summary) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.summary = summary;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    /** The stream's current song; empty when there is none, never null. */
    String getSummary() {
        return summary;
    }
}
