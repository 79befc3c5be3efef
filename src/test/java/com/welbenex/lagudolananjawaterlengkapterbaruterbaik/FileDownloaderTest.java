/*
 * Tests the FileDownloader IntentService against a loopback HttpServer with three paths: a
 * 5000-byte audio body, a small HTML page, and a slow path that holds its answer until a latch is
 * released. request() builds a download intent with the source URL, the target file, an audio
 * Accept header and text/html as a refused MIME type. Each test runs handleIntent synchronously on
 * the test thread, and actions() reads back the broadcast action suffixes once the main looper has
 * delivered them. The cancel test sends a CANCEL from a second thread while the download is held
 * at the server.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * Filled with i cast to a byte (0, 1, …, 255, 0, …), so bytes written out of order fail the
     * comparison.
     */
    private final byte[] body = new byte[5000];
    private final List<Intent> received = new ArrayList<>();
    /**
     * Released when the slow path receives its request. The cancel thread waits on it so the
     * cancel arrives while the download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow response until the cancel has been sent.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 4 is the byte length of "<p/>".
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.createContext("/slow.ogg", exchange -> {
            requested.countDown();
            try {
                // The wait ends after at most 10 s even if release is never counted down, so the
                // server thread cannot block forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        // The download target; directoryTargetTakesTheNameFromTheUrl expects this same path when
        // only its folder is given.
        target = new File(context.getCacheDir(), "downloads/tone.ogg");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url(path));
        intent.putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath());
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // The /page response sends text/html with a charset parameter, and the test expects it to
        // be refused all the same.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadsTheFileAndReportsProgress() throws Exception {
        Robolectric.buildIntentService(FileDownloader.class, request("/tone.ogg")).create().handleIntent();

        // The 5000-byte body yields one PROGRESS broadcast between DOWNLOADING and DOWNLOADED. It
        // reports 5000 of 5000 bytes.
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = received.get(1);
        assertEquals(5000, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(5000, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        Intent done = received.get(2);
        assertEquals(url("/tone.ogg"), done.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(target.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void directoryTargetTakesTheNameFromTheUrl() throws Exception {
        File folder = target.getParentFile();
        folder.mkdirs();
        // Given a directory as TO_PATH, the downloader appends the URL's last segment, "tone.ogg",
        // so the file lands at target.
        Intent intent = request("/tone.ogg").putExtra(PREFIX + "extra.TO_PATH", folder.getAbsolutePath());
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();

        assertEquals("DOWNLOADED", actions().get(2));
        assertEquals(target.getAbsolutePath(), received.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithoutAFile() {
        Robolectric.buildIntentService(FileDownloader.class, request("/page")).create().handleIntent();

        assertEquals(java.util.Arrays.asList("DOWNLOADING", "ERROR"), actions());
        // The error message names the refused type, and no partial file is left behind.
        assertTrue(received.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The controller is built before the thread starts so that the thread can reach the same
        // service instance that handleIntent is running.
        IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, request("/slow.ogg")).create();
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", url("/slow.ogg"));
        Thread canceller = new Thread(() -> {
            try {
                requested.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The cancel goes through onStartCommand from another thread while handleIntent is
            // still blocked on the test thread; only then is the server released.
            controller.get().onStartCommand(cancel, 0, 2);
            release.countDown();
        });
        canceller.start();
        controller.handleIntent();
        // Waits at most 10 s, so a stuck canceller cannot hang the test.
        canceller.join(10000);

        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertFalse(target.exists());

        // The cancel is handed on to the worker as well, which sends nothing for it.
        received.clear();
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().handleIntent();
        assertEquals(java.util.Collections.emptyList(), actions());
    }
}
