package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325049RemoteListener implements RemoteMetadataTask.PlaylistListener {
  final Audio325049 audio;
  final AudioItem item;

  Audio325049RemoteListener(Audio325049 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResponse(String html, int responseCode) {
    // Only codes -3 and -1 keep the response HTML on the activity. All other codes are ignored.
    if (responseCode == -3 || responseCode == -1) {
      this.audio.lastHtml = html;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    this.audio.showTrackInfo(this.item, ti);
  }
}
