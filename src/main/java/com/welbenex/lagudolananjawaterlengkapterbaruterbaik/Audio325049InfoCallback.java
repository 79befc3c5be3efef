/*
 * Fills the activity's track-info fields when metadata arrives: the title and description always
 * come from the item, while artist, album and year come from the result, or become empty strings
 * when it is null. The Shoutcast field is always cleared, then the views are refreshed, track info
 * is marked as showing and the dialog is prepared and shown.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325049InfoCallback implements InfoCallback {
  final Audio325049 audio;
  final AudioItem item;

  Audio325049InfoCallback(Audio325049 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataReceived(TrackMetadata result) {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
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
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
