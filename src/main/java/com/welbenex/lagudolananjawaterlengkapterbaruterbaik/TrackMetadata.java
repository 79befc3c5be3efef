package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.media.MediaMetadataRetriever;

/** A track's own tags. A field is null when the track does not carry that tag. */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, or null when it carries none of the three. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null)
            return null;
        return new TrackMetadata(artist, album, year);
    }
}
