/*
 * Fills the owner's track-info fields from the received metadata and the audio item, then
 * refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class Audio325048InfoCallback implements InfoCallback {
    final Audio325048 owner;
    final AudioItem item;

    Audio325048InfoCallback(Audio325048 self, AudioItem audioItem) {
        owner = self;
        item = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
