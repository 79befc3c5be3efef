package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325049$17 implements TrackDetailsListener {
  final Audio325049 audio;
  final AudioItem item;

  Audio325049$17(Audio325049 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails result) {
    // Dialog 3 is removed first. Dialog 2 is shown last, only after every field is set and the
    // views are updated.
    this.audio.removeDialog(3);
    Audio325049.clearTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (result != null) {
      this.audio.trackInfoArtist = result.artist;
      this.audio.trackInfoAlbum = result.album;
      this.audio.trackInfoYear = result.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio325049.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio325049.refreshTrackInfo(this.audio);
    this.audio.showDialog(2);
  }
}
