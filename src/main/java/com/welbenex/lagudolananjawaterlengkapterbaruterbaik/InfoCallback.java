package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/** Receives a track's tags from AssetLoadTask or HtmlFetchTask, on the main thread. */
interface InfoCallback {
    /** metadata is null when the track has no tags or could not be read. */
    void onMetadataReceived(TrackMetadata metadata);
}
