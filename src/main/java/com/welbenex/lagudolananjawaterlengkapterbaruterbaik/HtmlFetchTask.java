package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track that is not a live stream, from its URL. */
final class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {
    private final InfoCallback callback;

    HtmlFetchTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read: no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataReceived(metadata);
    }
}
