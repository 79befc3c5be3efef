/*
 * Tests AudioCacheService against a loopback HTTP server that serves a 3000-byte body at
 * /tone.ogg. Before each test the service is created, reached through its binder and pointed at
 * the cache file Audio325045_cache.dat. Commands go in through onStartCommand. runStartedServices
 * then runs, synchronously and in order, each IntentService the cache starts, and actions()
 * reduces the collected local broadcasts to their action suffixes. The tests cover download with
 * autoplay, the saved index being loaded by a new service, a track already cached, delete, a
 * failed fetch, and a download that ends after its cache file was switched.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * The name of the cache index file that every test opens. It is also the key used to reset the
     * static map registry.
     */
    private static final String FILE = "Audio325045_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[3000];
    /**
     * Every local broadcast the receiver gets, in the order delivered. setUp clears it so the
     * tests see only their own broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // One non-zero byte at offset 7 makes the body differ from a zero-filled file of the same
        // length, so the byte comparison means something.
        body[7] = 7;
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // FileDeleter runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
            filter.addAction(BROADCAST + action);
        // An IntentFilter rejects an intent that carries a category the filter does not list, so
        // CATEGORY_DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The registry of published maps is static: start as a new process would.
        AudioCacheService.putCacheMap(FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // A bound screen reaches the service through the binder and opens its cache file.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).service.get();
        service.openCache(FILE);
        // Any service that opening the cache starts runs here. The clear after it drops the
        // broadcasts that setup caused.
        runStartedServices();
        received.clear();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: take this test's receivers off it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String uri) {
        // Sends one cache action with the URI as FROM_URI. Every call uses start id 1.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
    }

    /** Runs each service the app started (downloader, loader, saver, updater) as Android would. */
    private void runStartedServices() throws Exception {
        // The main looper is idled first, so work posted there can start its services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The started intent names its class as a string. asSubclass throws if that class is
            // not an IntentService, so a plain service started here fails the test.
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            // Idling after each run delivers that service's results, which may start further
            // services; the loop keeps taking them until none is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> actions() {
        // Local broadcasts reach the receiver only once the main looper runs, so idling comes
        // before reading received. For example, "…AudioCache.broadcast.DOWNLOADED" becomes
        // "DOWNLOADED".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadIsCachedPlayedSavedAndLoadedByANewService() throws Exception {
        String uri = url("/tone.ogg");
        // With AUTOPLAY set, the cache is expected to send this PendingIntent once the download
        // ends; the test sees it as a "test.PLAY" broadcast.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play), 0, 2);
        runStartedServices();

        File file = new File(service.getPath(uri));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(java.util.Collections.singletonList("DOWNLOADED"), actions());
        assertEquals(file.getPath(), received.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the download has ended, the service must no longer be in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The index was saved when the download ended; a new process loads it.
        controller.destroy();
        AudioCacheService.putCacheMap(FILE, null);
        // This new service is not bound. It gets the index only through LOAD_CACHE and then opens
        // the file, so the item it returns was read from disk.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", FILE), 0, 1);
        runStartedServices();
        service.openCache(FILE);
        CacheItem item = service.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertEquals(file.getPath(), item.path);
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String uri = url("/tone.ogg");
        command("DOWNLOAD", uri);
        runStartedServices();
        File file = new File(service.getPath(uri));
        received.clear();

        command("DOWNLOAD", uri);
        // A track already in the cache starts no downloader; only ALREADY_IN_CACHE is broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(java.util.Collections.singletonList("ALREADY_IN_CACHE"), actions());
        // No foreground download is left over by a track already in the cache.
        assertTrue(shadowOf(service).isForegroundStopped());

        received.clear();
        command("DELETE", uri);
        assertEquals(java.util.Collections.singletonList("DELETED"), actions());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        String uri = url("/tone.ogg");
        command("DOWNLOAD", uri);
        runStartedServices();
        // The first save starts a saver. The short pause puts the status change made next after
        // the moment that save began.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Thread.sleep(5);
        service.setStatus(uri, CacheItem.Status.READY);
        runStartedServices();
        // Because the READY change came after the first save began, a save marked ONLY_IF_CHANGED
        // must still start AudioCacheSaver.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedDownloadLeavesTheItemInError() throws Exception {
        // The server has no context for /missing.ogg, so HttpServer answers 404; the ERROR
        // broadcast names the URI and includes that code.
        String uri = url("/missing.ogg");
        command("DOWNLOAD", uri);
        runStartedServices();

        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertEquals(java.util.Collections.singletonList("ERROR"), actions());
        assertEquals(uri, received.get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(received.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void downloadEndingAfterItsCacheFileClosedIsRecordedInThatFile() throws Exception {
        String uri = url("/tone.ogg");
        command("DOWNLOAD", uri);
        // The cache is switched to another file after the command is given but before the
        // downloader runs.
        service.openCache("Audio325046_cache.dat");
        runStartedServices();
        assertFalse(service.contains(uri));
        assertTrue(actions().contains("DOWNLOADED"));

        // Clearing the registry entry makes the reopen read FILE from disk, so the DOWNLOADED item
        // must have been written to the file and not just kept in memory.
        AudioCacheService.putCacheMap(FILE, null);
        service.openCache(FILE);
        runStartedServices();
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).state);
    }
}
