package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

/**
 * Passes track info from a remote metadata task to the owner and keeps the URL of a stream whose
 * status page failed.
 */
final class Audio325048RemoteListener implements RemoteMetadataTask.PlaylistListener {
    final Audio325048 owner;
    final AudioItem item;

    Audio325048RemoteListener(Audio325048 audio325048, AudioItem audioItem) {
        this.owner = audio325048;
        this.item = audioItem;
    }

    @Override
    public final void onResponse(String url, int code) {
        // Only codes -3 and -1 update lastBadUri; other codes leave it unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastBadUri = url;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.owner.showTrackInfo(this.item, track);
    }
}
