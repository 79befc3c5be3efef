package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with a blocking HTTP GET. Runs on the caller's (worker) thread.
 */
final class HttpDownloader {

    interface ProgressCallback {
        /** Bytes to read between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The response's length, or 0 when the server does not give one. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Returns the written file, or null when the callback stopped the download. A stopped or
     * failed download leaves no partial file behind.
     */
    static File download(String fromUrl, File to, String acceptMimeType, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptMimeType != null)
                connection.setRequestProperty("Accept", acceptMimeType);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File parent = to.getParentFile();
            if (parent != null)
                parent.mkdirs();
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextReport = callback.getBufferSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        if (callback.onProgress(progressBytes))
                            return null;
                        nextReport = progressBytes + callback.getBufferSize();
                    }
                }
                if (callback.onProgress(progressBytes))
                    return null;
                complete = true;
                return to;
            } finally {
                in.close();
                out.close();
                if (!complete)
                    to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
