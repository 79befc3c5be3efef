/*
 * Checks the background metadata tasks end to end under Robolectric. A loopback HTTP server serves
 * the stream's status page, and shadowed media retrievers supply tags for an asset and for remote
 * URLs. Each test builds a task around a callback that records what it hears. It runs the task
 * through run, which waits for the background work and then drains the main looper. It then
 * asserts on the recorded results in order.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String statusPage;
    /**
     * Records listener events in arrival order: response codes as "url code" strings, track info
     * as the objects themselves.
     */
    private final List<Object> heard = new ArrayList<>();
    private final RemoteMetadataTask.PlaylistListener listener = new RemoteMetadataTask.PlaylistListener() {
        @Override
        public void onResponse(String url, int code) {
            heard.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            heard.add(info);
        }
    };
    /**
     * Last value handed to the tag callback; each run overwrites it, null included.
     */
    private TrackMetadata metadata;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free loopback port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served, so the figures asserted below can arrive only if the task
        // turns the stream URL into a request for /7.html on the same host and port; a null
        // statusPage gives 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, while 0 would start a chunked body
            // instead.
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheStreamFigures() throws Exception {
        // The body's first six comma fields become the six figures, from 12 current listeners
        // through bitrate 128; everything after the sixth comma, later commas included, is the
        // summary.
        statusPage = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        run(new RemoteMetadataTask(listener), streamUrl());

        assertEquals(1, heard.size());
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, live", info.getSummary());
    }

    @Test
    public void malformedOrMissingPageIsReportedThenEmpty() throws Exception {
        // "forty" is not a number, so this page is reported with -3 and then empty track info; the
        // 404 that follows is reported with -1.
        statusPage = "<html><body>12,1,forty,100</body></html>";
        run(new RemoteMetadataTask(listener), streamUrl());
        statusPage = null;
        run(new RemoteMetadataTask(listener), streamUrl());

        // TrackInfo has no equals: the list holds the very empty() instance.
        assertEquals(Arrays.asList(streamUrl() + " -3", TrackInfo.empty(), streamUrl() + " -1", TrackInfo.empty()), heard);
    }

    @Test
    public void tagsOfAnAssetOrARemoteTrack() throws Exception {
        InfoCallback callback = new InfoCallback() {
            @Override
            public void onMetadataReceived(TrackMetadata m) {
                metadata = m;
            }
        };
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio325046/playlist_1/tone_d.ogg");
        // The shadow keys metadata by data source, so this descriptor, offset and length must
        // match what the task hands the retriever.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        run(new AssetLoadTask(callback), afd);
        assertEquals(Arrays.asList("Tone Band", "Tones", "2019"), Arrays.asList(metadata.artist, metadata.album, metadata.year));

        ShadowMediaMetadataRetriever.addMetadata("http://host.invalid/d.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        run(new HtmlFetchTask(callback), "http://host.invalid/d.ogg");
        // Keys not registered for a source come back null.
        assertEquals(Arrays.asList("Remote Band", null, null), Arrays.asList(metadata.artist, metadata.album, metadata.year));

        // Setting this source throws, and the callback then receives null, which replaces the
        // earlier tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://host.invalid/gone.ogg"), new IllegalArgumentException());
        run(new HtmlFetchTask(callback), "http://host.invalid/gone.ogg");
        assertNull(metadata);
    }
}
