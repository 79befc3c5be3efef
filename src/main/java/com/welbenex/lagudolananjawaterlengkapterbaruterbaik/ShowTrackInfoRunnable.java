package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio325046 owner;
    final AudioItem val$playlistItem;

    ShowTrackInfoRunnable(Audio325046 this$0, AudioItem audioItem) {
        owner = this$0;
        val$playlistItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        // With no metadata, only title and description come from the item and the other fields are
        // blanked.
        owner.trackInfoTitle = val$playlistItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$playlistItem.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
