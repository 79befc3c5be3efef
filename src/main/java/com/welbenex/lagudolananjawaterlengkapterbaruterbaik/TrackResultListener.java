package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class TrackResultListener implements TrackInfoRequest.PlaylistListener {
    final Audio325046 owner;
    final AudioItem val$playlistItem;

    TrackResultListener(Audio325046 this$0, AudioItem audioItem) {
        owner = this$0;
        val$playlistItem = audioItem;
    }

    @Override
    public final void onError(String line, int bufSize) {
        // Only codes -3 and -1 keep the line for later; any other code is dropped.
        if (bufSize == -3 || bufSize == -1)
            owner.lastBadHtml = line;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Hands the result back together with the item captured at construction.
        Audio325046.access$3300(owner, val$playlistItem, trackInfo);
    }
}
