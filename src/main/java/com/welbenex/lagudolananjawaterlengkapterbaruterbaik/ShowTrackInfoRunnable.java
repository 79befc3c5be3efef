/*
 * Runnable that fills the owner's track-info fields from an AudioItem's title and description,
 * blanks artist, album, year and shoutcast, refreshes the views, then removes dialog 3 and shows
 * dialog 2.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio325046 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio325046 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
