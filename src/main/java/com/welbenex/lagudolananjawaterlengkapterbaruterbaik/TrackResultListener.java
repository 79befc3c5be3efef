package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class TrackResultListener implements RemoteMetadataTask.PlaylistListener {
    final Audio325046 owner;
    final AudioItem val$playlistItem;

    TrackResultListener(Audio325046 this$0, AudioItem audioItem) {
        owner = this$0;
        val$playlistItem = audioItem;
    }

    @Override
    public final void onResponse(String line, int bufSize) {
        // Only codes -3 and -1 keep the line for later; any other code is dropped.
        if (bufSize == -3 || bufSize == -1)
            owner.lastBadHtml = line;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Hands the result back together with the item captured at construction.
        owner.showTrackInfo(val$playlistItem, trackInfo);
    }
}
