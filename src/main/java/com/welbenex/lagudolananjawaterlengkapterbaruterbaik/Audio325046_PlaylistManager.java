/*
 * Runs playlist work on a background worker, one intent action at a time: it loads a playlist from
 * a file, expands the current playlist with tracks from string-array resources, and saves the
 * current playlist to a file. Each step records a status both in a volatile field and in shared
 * preferences, so the static is* helpers can check progress from other components without reaching
 * this service. Results go out as local broadcasts, and a loaded or expanded playlist becomes the
 * static current playlist that a later SAVE writes. A CANCEL intent is acted on in onStartCommand,
 * on the main thread, by flagging the running loader or expander.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio325046_PlaylistManager extends IntentService {

    /**
     * EXTRA_PREFIX is joined to its names with a leading dot, while PARAM_PREFIX already ends in
     * one.
     */
    private static final String PARAM_PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.";
    private static final String PREFS_NAME = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra";
    public static final String ACTION_LOAD = PARAM_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PARAM_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PARAM_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PARAM_PREFIX + "action.CANCEL";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String BROADCAST_PREFIX = PARAM_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * 86,400,000 ms, used when a LOAD intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; //24 hours

    /**
     * Static, so the playlist outlives each service instance and is shared with the static getter
     * and setter used by other classes.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader; //held so that a cancel request can stop it
    private volatile Playlist.PlaylistExpander expander; //held so that a cancel request can stop it
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read by the worker during LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    public Audio325046_PlaylistManager() {
        super("Audio325046_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio325046_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or reported as faulty by
     * the loader. A cancelled read leaves the status as it was; a faulty one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL handled on the main thread can
        // flag this same loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // The check runs only for a positive limit. With the 24-hour default, a
                    // timestamp 25 hours old gives an age of 90,000,000 ms, above 86,400,000, so
                    // the file is STALE; a timestamp in the future gives a negative age and is
                    // STALE too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told of the loaded playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last stored by setStatus; gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        //look for the last status in shared preferences
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            String statusStr = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            savedStatus = PlaylistStatus.valueOf(statusStr);
        }

        return savedStatus;
    }

    public static String getActionPrefix() {
        return PARAM_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one wrapping the playlist, so onDestroy and CANCEL
            // act on the write now in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writes both copies of the status; callers set it before broadcastError because that
     * broadcast sends the current status as its extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a status read by the static helpers right
                // after this call already sees it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra lets receivers tell the error kinds apart; filename and playlist id are
     * added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any context, whether or not this
     * service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readSavedStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readSavedStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes precedence over the outcome of loadPlaylist, which
                    // returns null and leaves the status at LOADING when cancelled.
                    final boolean loadCancelled = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one that a later EXPAND or
                            // SAVE uses.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already loaded or set; without one it reports
                // ERROR_EXPANDING.
                final Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = original.id;
                    // Each of the four resource ids must be supplied, as the default 0 is not a
                    // valid Android resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off the save; a null one with the flag set
                    // still goes to savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] audioFiles = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descs = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(trackTypesResId);

                                //carry the playlist's details over to the expanded one
                                expander.description = original.description;
                                expander.info = original.info;
                                expander.author = original.author;
                                expander.image = original.image;

                                playlist = expander.expand(audioFiles, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if build() produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a following SAVE writes the
                            // expanded version.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            //automatically save to given file
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist turns this SAVING status into
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //do nothing here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is delivered, while the worker may
        // still be busy, so the flags reach the running task. The CANCEL intent is then queued as
        // usual and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write that is running while the status is SAVING is left to finish; other reads and
        // writes, and a running expansion, are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
