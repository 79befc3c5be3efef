package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's status page, /7.html on the stream's host and
 * port. The page's body is one line of seven comma-separated fields: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the current song (which may
 * itself hold commas), e.g. {@code <html><body>3,1,9,100,5,128,Artist - Title</body></html>}.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    interface PlaylistListener {
        /**
         * Called before onTrackInfo when the stream gave no usable page: code -1 when no page came
         * (no connection, an I/O error or an HTTP status other than 200), -3 when the page is not a
         * status line. The screens remember the url for both and do not ask it again.
         */
        void onResponse(String url, int code);

        /** The stream's figures, or TrackInfo.empty() after onResponse. */
        void onTrackInfo(TrackInfo info);
    }

    private static final int NO_PAGE = -1;
    private static final int MALFORMED_PAGE = -3;
    /** A status page is far shorter; a server that sends the stream instead is not read on. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final PlaylistListener listener;
    private String url;
    private int code;

    RemoteMetadataTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            code = NO_PAGE;
            return TrackInfo.empty();
        }
        Matcher body = BODY.matcher(page);
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        try {
            if (fields.length == 7)
                return new TrackInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException ignored) {
        }
        code = MALFORMED_PAGE;
        return TrackInfo.empty();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (code != 0)
            listener.onResponse(url, code);
        listener.onTrackInfo(info);
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            // The server sends its pages to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + ": " + statusPage);
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] page = new char[MAX_PAGE_CHARS];
                int length = 0;
                int count;
                while (length < page.length && (count = in.read(page, length, page.length - length)) != -1)
                    length += count;
                return new String(page, 0, length);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
