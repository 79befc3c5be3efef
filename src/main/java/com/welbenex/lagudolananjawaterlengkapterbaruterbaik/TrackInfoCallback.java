/*
 * Metadata callback that removes dialog 3, fills the owner's track-info fields and shows dialog 2;
 * title and description always come from the AudioItem, the rest from the received metadata.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

final class TrackInfoCallback implements InfoCallback {
    final Audio325046 owner;
    final AudioItem item;

    TrackInfoCallback(Audio325046 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null metadata object yields empty strings for artist, album and year rather than
        // nulls.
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
