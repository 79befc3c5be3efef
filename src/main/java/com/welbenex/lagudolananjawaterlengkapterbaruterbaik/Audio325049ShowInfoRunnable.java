/*
 * Opens Audio325049's dialog 2 for an item without reading its tags. It removes dialog 3 and
 * resets the info fields to the item's title and description, with artist, album, year and
 * shoutcast empty. It then refreshes the views and shows the dialog.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325049ShowInfoRunnable implements Runnable {
  final Audio325049 audio;
  final AudioItem item;

  Audio325049ShowInfoRunnable(Audio325049 activity, AudioItem audioItem) {
    this.audio = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
