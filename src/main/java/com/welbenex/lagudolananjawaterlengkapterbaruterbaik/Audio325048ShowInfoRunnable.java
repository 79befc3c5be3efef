/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast cleared, after removing dialog 3.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325048ShowInfoRunnable implements Runnable {
    final Audio325048 owner;
    final AudioItem item;

    Audio325048ShowInfoRunnable(Audio325048 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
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
        // The flag is set before showDialog(2), in the same order the metadata callback uses.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
