package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325049RemoteListener implements RemoteMetadataTask.PlaylistListener {
  final Audio325049 audio;
  final AudioItem item;

  Audio325049RemoteListener(Audio325049 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResponse(String url, int code) {
    // Only codes -3 and -1 keep the url on the activity. All other codes are ignored.
    if (code == -3 || code == -1) {
      this.audio.lastBadUri = url;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    this.audio.showTrackInfo(this.item, ti);
  }
}
