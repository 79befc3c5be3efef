package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the screen tests share: the screen launched as Android's launcher does, with its services
 * running, and the user's gestures on it.
 */
abstract class ScreenTestBase<T extends Activity> {
    static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";

    final Context app = RuntimeEnvironment.getApplication();
    private final Class<T> type;
    ServiceHost host;
    AudioService service;
    ActivityController<T> controller;
    T screen;
    HttpServer server;
    final AtomicInteger statusPageHits = new AtomicInteger();

    ScreenTestBase(Class<T> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        host = new ServiceHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        controller = Robolectric.buildActivity(type, launcher).setup();
        screen = controller.get();
        host.settle();
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * The managed-playlist job: the screen opens with its playlist expanded through its manager,
     * Refresh expands it again behind the spinner and saves it, leaving the screen saves it, and
     * the next launch loads the saved list, on the track the user left.
     */
    void playlistIsExpandedRefreshedSavedAndLoadedNextTime(String file, String rows) {
        launch();
        assertEquals(rows, rowTitles().toString());
        File saved = app.getFileStreamPath(file);
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.delete());

        list().getChildAt(2).performClick();
        host.settle();
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(saved.exists());

        setUp();
        launch();
        assertEquals(rows, rowTitles().toString());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    void contextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                picked = menu.getItem(i);
        screen.onContextItemSelected(picked);
        host.settle();
    }

    void setCanWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Starts a stream server whose status page, /7.html, answers with the given HTTP status and
     * page, counting the requests in statusPageHits; returns the stream's URL.
     */
    String streamServer(int status, String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            byte[] body = page.getBytes();
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
