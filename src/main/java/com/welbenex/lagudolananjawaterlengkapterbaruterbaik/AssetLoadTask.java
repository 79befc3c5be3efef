/*
 * Reads a packaged track's tags off the main thread and hands them to an InfoCallback.
 * doInBackground points a MediaMetadataRetriever at the asset's byte range and builds
 * TrackMetadata. onPostExecute then passes that result to the callback, or null when reading
 * failed.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a packaged track's tags from its asset's file descriptor, which it then closes. */
final class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final InfoCallback callback;

    AssetLoadTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because the descriptor belongs to the whole package and
            // the asset is only one range of it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read: no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataReceived(metadata);
    }
}
