package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class TrackResultListener implements RemoteMetadataTask.PlaylistListener {
    final Audio325046 owner;
    final AudioItem item;

    TrackResultListener(Audio325046 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResponse(String url, int code) {
        // Only codes -3 and -1 keep the url for later; any other code is dropped.
        if (code == -3 || code == -1)
            owner.lastBadUri = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Hands the result back together with the item captured at construction.
        owner.showTrackInfo(item, trackInfo);
    }
}
