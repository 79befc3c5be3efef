package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325049$18 implements Runnable {
  final Audio325049 audio;
  final AudioItem item;

  Audio325049$18(Audio325049 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio325049.clearTrackInfo(this.audio);
    Audio325049.refreshTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio325049.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
