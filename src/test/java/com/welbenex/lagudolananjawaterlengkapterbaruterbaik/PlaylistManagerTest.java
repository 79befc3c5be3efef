/*
 * Tests the per-screen playlist managers, each an IntentService with its own action and broadcast
 * prefix and its own static playlist setter. It covers a save that loads back into a new object
 * and reaches the playback service, missing and unreadable files, and expansion from each screen's
 * shipped resource arrays followed by a save. run() listens for the five broadcast names under a
 * screen's prefix, runs one request synchronously, delivers the broadcasts and unregisters. The
 * list it returns is the shared received field, so results add up across calls until a test clears
 * them.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared across run() calls and cleared by the callers, not by run(). In the save/load test it
     * is never cleared, so the two results read "[PLAYLIST_SAVED, PLAYLIST_LOADED]".
     */
    private final List<String> received = new ArrayList<>();

    /** Runs one request on the manager of a screen and returns the broadcasts, each with its STATUS extra. */
    private <T extends IntentService> List<String> run(Class<T> manager, String screen, String action, Intent extras) {
        String prefix = PREFIX + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 skips "broadcast.", so prefix+"broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                received.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // new Intent(extras) copies the caller's extras, and the action is then set under the
        // screen's prefix.
        Robolectric.buildIntentService(manager, new Intent(extras).setAction(prefix + "action." + action))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops this receiver from recording broadcasts of later runs, which may use
        // another prefix.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return received;
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    @Test
    public void savedPlaylistLoadsBackAndReachesTheService() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio325046/playlist_1";
        expander.playlistId = PREFIX + "Audio325046";
        Playlist playlist = expander.withResources(context, R.array.Audio325046_track_files, R.array.Audio325046_track_titles,
                R.array.Audio325046_track_descriptions, R.array.Audio325046_track_types).build();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // SAVE writes the playlist held by the manager's static field. Clearing it afterwards
        // means the LOAD result must come from the file.
        Audio325046_PlaylistManager.setCurrentPlaylist(playlist);
        run(Audio325046_PlaylistManager.class, "Audio325046", "SAVE", file("Audio325046_playlist.json"));
        Audio325046_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]",
                run(Audio325046_PlaylistManager.class, "Audio325046", "LOAD", file("Audio325046_playlist.json")).toString());
        Playlist loaded = Audio325046_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        assertTrue(loaded.isSameAs(playlist) && loaded.hasSameTracks(playlist));
        assertEquals("Audio325046/playlist_1", loaded.audioFolder);
        // The loaded playlist is the same object the service now plays, so LOAD hands its result
        // to the service.
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void missingOrFaultyFileIsNotLoaded() throws java.io.IOException {
        // This manager reports NOT_FOUND when the named file is absent.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]",
                run(Audio325049_PlaylistManager.class, "Audio325049", "LOAD", file("Audio325049_playlist.json")).toString());
        String[] screens = {"Audio325045", "Audio325046", "Audio325048", "Audio325049"};
        Class<?>[] managers = {Audio325045_PlaylistManager.class, Audio325046_PlaylistManager.class,
                Audio325048_PlaylistManager.class, Audio325049_PlaylistManager.class};
        for (int i = 0; i < screens.length; i++) {
            // Each screen's file is overwritten with text that is not a playlist, and its own
            // manager must report ERROR_LOADING.
            java.nio.file.Files.write(context.getFileStreamPath(screens[i] + "_playlist.json").toPath(), "not a playlist".getBytes());
            received.clear();
            // The screen name serves as the failure message, naming which manager failed.
            assertEquals(screens[i], "[PLAYLIST_NOT_LOADED:ERROR_LOADING]",
                    run(managers[i].asSubclass(IntentService.class), screens[i], "LOAD", file(screens[i] + "_playlist.json")).toString());
        }
    }

    /** The playback service holds the unexpanded playlist and is handed the expanded one. */
    private void expand(Class<? extends IntentService> manager, String screen, String folder, int files, int titles,
            int descriptions, int types, String expected) {
        // received is cleared first, so the expected list holds only this expansion's two
        // broadcasts.
        received.clear();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service starts with a seed that has a name and id but no tracks, and its final size
        // must match the saved playlist.
        service.setPlaylist(seed(context, screen, folder));
        // SAVE_AFTER_EXPANDING makes the manager save after expanding, which the expected
        // PLAYLIST_SAVED and the file check confirm.
        Intent intent = file(screen + "_playlist.json").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(manager, screen, "EXPAND", intent).toString());
        assertTrue(context.getFileStreamPath(screen + "_playlist.json").exists());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, screen + "_playlist.json");
            Playlist saved = loader.readPlaylist(context);
            // The check string is the folder followed by ";title" for each saved track, for
            // example "Audio325045/playlist_0;Tone C;Tone D;Tone E".
            StringBuilder titlesRead = new StringBuilder(saved.audioFolder);
            for (int i = 0; i < saved.size(); i++)
                titlesRead.append(";").append(saved.getItem(i).title);
            assertEquals(folder + expected, titlesRead.toString());
            assertEquals(saved.size(), service.getPlaylist().size());
        } catch (java.io.IOException e) {
            // expand() declares no checked exceptions, so a read failure is turned into a test
            // failure.
            throw new AssertionError(e);
        }
    }

    private static Playlist seed(Context context, String screen, String folder) {
        // A playlist with only a name and id; no tracks are added before build().
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = folder;
        builder.playlistId = PREFIX + screen;
        return builder.build();
    }

    @Test
    public void expandingTheShippedArraysExpandsAndSaves() {
        // Each manager takes its seed through its own static setter, so each screen is seeded
        // before its expansion runs.
        Audio325045_PlaylistManager.setSharedPlaylist(seed(context, "Audio325045", "Audio325045/playlist_0"));
        expand(Audio325045_PlaylistManager.class, "Audio325045", "Audio325045/playlist_0", R.array.Audio325045_track_files,
                R.array.Audio325045_track_titles, R.array.Audio325045_track_descriptions, R.array.Audio325045_track_types,
                ";Tone C;Tone D;Tone E");
        Audio325048_PlaylistManager.setLastPlaylist(seed(context, "Audio325048", "Audio325048/playlist_2"));
        expand(Audio325048_PlaylistManager.class, "Audio325048", "Audio325048/playlist_2", R.array.Audio325048_track_files,
                R.array.Audio325048_track_titles, R.array.Audio325048_track_descriptions, R.array.Audio325048_track_types,
                ";Tone G;Tone A;Tone B");
        Audio325046_PlaylistManager.setCurrentPlaylist(seed(context, "Audio325046", "Audio325046/playlist_1"));
        expand(Audio325046_PlaylistManager.class, "Audio325046", "Audio325046/playlist_1", R.array.Audio325046_track_files,
                R.array.Audio325046_track_titles, R.array.Audio325046_track_descriptions, R.array.Audio325046_track_types,
                ";Tone D;Tone E;Tone F");
        Audio325049_PlaylistManager.setCurrentPlaylist(seed(context, "Audio325049", "Audio325049/playlist_3"));
        expand(Audio325049_PlaylistManager.class, "Audio325049", "Audio325049/playlist_3", R.array.Audio325049_track_files,
                R.array.Audio325049_track_titles, R.array.Audio325049_track_descriptions, R.array.Audio325049_track_types,
                ";Tone A;Tone B;Tone C2");
    }
}
