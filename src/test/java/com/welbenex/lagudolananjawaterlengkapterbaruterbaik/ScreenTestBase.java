/*
 * Holds the tests that every playback screen must pass, run against a subclass's activity type,
 * asset folder and expected first rows. Each test calls setUp, which makes a new ServiceHost whose
 * AudioService the screen binds to. It then calls launch to start the screen with a launcher
 * intent and drives it through click, menu or contextMenu. After each gesture, host.settle runs
 * the posted work and any started services, so the asserts see the final state. Screens find the
 * saved playlist file, the resource arrays and the service extras by the screen's class name and
 * the PREFIX package string. A loopback HTTP server stands in for a stream's status page and is
 * stopped in tearDown.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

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
 * running, the user's gestures on it, and the tests of the jobs that every screen does alike.
 */
abstract class ScreenTestBase<T extends Activity> {
    /**
     * Package prefix of the intent extra names, such as PREFIX +
     * "SetRingtoneService.AUDIO_FOLDER".
     */
    static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";

    final Context app = RuntimeEnvironment.getApplication();
    private final Class<T> type;
    /** The screen's asset folder and the rows it shows at first, its playlist item expanded. */
    private final String folder;
    /**
     * The rows as List.toString prints them, for example "[Tone C, Tone D, Tone E]", which is
     * compared with rowTitles().toString().
     */
    private final String shippedRows;
    ServiceHost host;
    AudioService service;
    ActivityController<T> controller;
    T screen;
    HttpServer server;
    /**
     * Incremented on the server's handler thread, so it is atomic.
     */
    final AtomicInteger statusPageHits = new AtomicInteger();

    ScreenTestBase(Class<T> type, String folder, String shippedRows) {
        this.type = type;
        this.folder = folder;
        this.shippedRows = shippedRows;
    }

    /**
     * A new host also resets the local broadcast bus, so a test that calls setUp again starts from
     * a fresh service.
     */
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

    /**
     * Launches the way Android's launcher does, with MAIN and LAUNCHER set on the intent, in case
     * the screen reads them. setup() takes the activity through create, start and resume. Settling
     * afterwards lets the bind to AudioService and the playlist load finish.
     */
    void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, type);
        controller = Robolectric.buildActivity(type, launcher).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * The RecyclerView creates row views only after layout, so it is measured and laid out in a
     * 480 by 800 box first. Only the rows that fit in that height exist as children.
     */
    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Reads the title text of each laid-out row, in on-screen order.
     */
    List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void listShowsTheShippedTracks() {
        launch();
        assertEquals(shippedRows, rowTitles().toString());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        click(R.id.play);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(1000, bar.getMax());
        // The listener is called directly with fromUser true, which is how a drag by the user
        // reports itself. Progress changes made by the code report false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        host.settle();
        assertEquals(600, service.getPosition());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesChangeAndAreRemembered() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The same host and service are kept while the screen is destroyed and relaunched. The
        // checked menu items must therefore come from what the screen or service kept, not from
        // the old activity.
        controller.pause().stop().destroy();
        launch();
        // Robolectric does not prepare the options menu on its own, so the screen is asked to set
        // the check marks before they are read.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void setAsNotificationSoundGoesThroughThePermissions() {
        // The flow needs mounted external storage and starts with the write-settings app op
        // denied, so the screen must first send the user to the system settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        launch();
        // Group 2 of the row's context menu is the notification-sound entry, and button1 is the
        // dialog's positive button.
        contextMenu(1, 2);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The settings result arrives after the app op is allowed, and the next step the screen
        // takes is the runtime storage permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with request code 2, the code this flow's permission
        // request uses.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        // peek leaves the start intent queued and nothing is settled, so SetRingtoneService does
        // not run here. Only its extras are checked.
        Intent set = shadowOf((Application) app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(rowTitles().get(1), ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder, set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
        // 2 is RingtoneManager.TYPE_NOTIFICATION.
        assertEquals(2, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    /** The screen's track-info fetch under way, or null. */
    abstract TrackInfoTask trackInfoTask();

    /** Waits for the track info fetch to end and returns the info dialog's content. */
    View awaitTrackInfo() throws Exception {
        // Blocking on the fetch first, then settling, lets its result reach the main thread and
        // open the info dialog before that dialog is looked up.
        TrackInfoTask task = trackInfoTask();
        if (task != null)
            task.get();
        host.settle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** A saved playlist that holds a live stream: the screen loads it instead of expanding. */
    void launchWithLiveStream(String url) throws Exception {
        // The file is saved under the same name the screen uses, "<simple class
        // name>_playlist.json", with playlistId set to the full class name. A single "live" row
        // then proves the screen read this file and did not expand its shipped arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = folder;
        expander.playlistId = type.getName();
        new Playlist.PlaylistLoader(expander.expand(new String[]{url}, new String[]{"Radio"},
                new String[]{"A live stream"}, new String[]{"live"}).build()).save(app, type.getSimpleName() + "_playlist.json");
        launch();
        assertEquals("[Radio]", rowTitles().toString());
    }

    @Test
    public void tappingARowPlaysIt() {
        launch();
        String title = rowTitles().get(1);
        list().getChildAt(1).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch();
        List<String> rows = rowTitles();
        menu(R.id.share);
        // The menu share uses the current track, which at launch is row 0. The row's context entry
        // in group 4 shares that row instead.
        assertEquals("Listening to " + rows.get(0), sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to " + rows.get(2), sharedText());
    }

    @Test
    public void trackInfoOfAPackagedTrack() throws Exception {
        String[] files = shippedArray("files");
        // The device reads the tags of the packaged file that the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + files[0]);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Scale");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        launch();
        contextMenu(0, 6);
        View info = awaitTrackInfo();

        assertEquals(shippedArray("titles")[0], text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Scale", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(shippedArray("descriptions")[0], text(info, R.id.description_text));
    }

    /** One of the screen's track arrays, by its suffix: files, titles, descriptions or types. */
    private String[] shippedArray(String suffix) {
        Resources res = app.getResources();
        // Looks up "<simple class name>_track_<suffix>" by name at run time, so each screen's
        // class name must match its resource arrays.
        return res.getStringArray(res.getIdentifier(type.getSimpleName() + "_track_" + suffix, "array", app.getPackageName()));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The status line is comma separated. The asserts below show the first field shown as
        // listeners (3), the fifth as unique listeners (5), the sixth as bitrate (128) and the
        // last as the song title.
        launchWithLiveStream(streamServer(200, "<html><body>3,1,9,100,5,128,Radio Song</body></html>"));
        contextMenu(0, 6);
        View info = awaitTrackInfo();

        assertTrue(text(info, R.id.title_text).endsWith("Radio Song"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("The stream is online"));
        assertTrue(status, status.contains("Listeners: 3 (5 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void stopStopsPlayback() {
        launch();
        click(R.id.play);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * The managed-playlist job: the screen opens with its playlist expanded through its manager,
     * Refresh expands it again behind the spinner and saves it, leaving the screen saves it, and
     * the next launch loads the saved list, on the track the user left.
     */
    @Test
    public void playlistIsExpandedRefreshedSavedAndLoadedNextTime() {
        launch();
        // Launch already saved the expanded playlist, so the first delete must succeed. The later
        // deletes and the exists check each prove a new save.
        File saved = app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While Refresh runs, its action view, the spinner, is expanded. It collapses only once
        // the settled work is done.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(shippedRows, rowTitles().toString());
        assertTrue(saved.delete());

        list().getChildAt(2).performClick();
        host.settle();
        controller.pause().stop().destroy();
        host.settle();
        assertTrue(saved.exists());

        // A new host and service mean the current index 2 can only come from the file saved when
        // the screen was left.
        setUp();
        launch();
        assertEquals(shippedRows, rowTitles().toString());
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
        // The write-settings app op is set for this app's uid and package, which the permission
        // check reads.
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
            // getBytes uses the platform charset, and the declared length is that byte count, so
            // the header and body always agree.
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
        // Each call takes the next started activity off Robolectric's queue, so consecutive shares
        // are read in the order they were sent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
