/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is held in the volatile status field and
 * copied to a private SharedPreferences entry, so the static helpers such as readStatus can check
 * for work under way without a reference to the service. A load reads a file through
 * Playlist.PlaylistLoader and checks its age against the max-age extra. On success the result is
 * stored in the static shared playlist, which expand and save then work on, so a load or
 * setSharedPlaylist call must come first. Cancel requests are handled in onStartCommand on the
 * main thread, which sets a flag and cancels the current loader or expander that the worker is
 * using. An expand can chain into a save when a filename and the save-after-expanding flag are
 * given.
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

public class Audio325045_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent branches on; ACTION_CANCEL is acted on in onStartCommand
     * instead, before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them; each one also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys; their prefix lacks the "Audio325045" segment, so unlike the action and broadcast
     * strings they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that keeps the latest status under the key STATUS, so readStatus can report
     * it from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Set after a successful load or expand, and read by expand and save; being static, it
     * outlives the service instance, which stops once its queue is empty.
     */
    private static Playlist sharedPlaylist;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand and never reset, so once set it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio325045_PlaylistManager() {
        super("Audio325045_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it requires maxAge > 0), so any
     * readable file is accepted; intents built without this extra fall back to the one-day default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileUrl) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio325045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled, leaving the status at LOADING, and also when the
     * file is stale, missing, unreadable or reported as faulty, with the matching status set.
     */
    private Playlist loadPlaylist(String fileUrl, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                boolean fresh = false;
                // Taken before open, so age is measured from the start of this call.
                long startTime = System.currentTimeMillis();
                loader.open(this, fileUrl);
                // On a plain cancel onHandleIntent sees loader.isCancelled() afterwards and
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    playlist = null;
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: a timestamp two hours before startTime gives age 7,200,000, which
                    // is fresh under the one-day default of 86,400,000 but stale with maxAge
                    // 3,600,000; a timestamp after startTime gives a negative age, which is stale
                    // whenever maxAge is positive.
                    long age = startTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        fresh = true;
                    }
                    if (fresh) {
                        // If readPlaylist throws IOException, the status becomes ERROR_LOADING and
                        // AudioService is not told.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Every action and broadcast string above begins with this value, so receivers can build or
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045" + ".PlaylistManager.");
    }

    static Playlist getSharedPlaylist() {
        return (sharedPlaylist);
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio325045_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; the stored string always comes from value.name()
     * in putStatus, so valueOf finds a match.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                statusValue = PlaylistStatus.valueOf(prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (statusValue);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted value, so they reflect the last setStatus call even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a write in progress is not cut short; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding is true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileUrl = intent
                        .getStringExtra(EXTRA_FILENAME);
                Playlist playlist;
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError leaves null arguments out.
                if (fileUrl == null || "".equals(fileUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                    broadcastError(fileUrl, null);
                }
                else {
                    playlist = loadPlaylist(fileUrl, maxAgeMillis);
                    // Checked after loading so that a cancel arriving mid-load wins even if a
                    // playlist was read, in which case the playlist is dropped.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        playlist = null;
                        broadcastError(fileUrl, null);
                    }
                    else if (playlist == null) {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileUrl);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else {
                        // Broadcast the playlist loaded message locally
                        // so anyone registered to receive it can get and use the playlist.
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getSharedPlaylist get this playlist; the intent itself carries only
                            // the id.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileUrl);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager
                                    .sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared playlist, so with no prior load it ends
                // in ERROR_EXPANDING.
                Playlist playlist = getSharedPlaylist();
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistId = playlist.id;
                    // Resource ids missing from the intent default to 0, which is not a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileUrl = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = (!"".equals(fileUrl)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel seen before expansion returns at once, and no expander is created.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        expandedPlaylist = null;
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expand runs, so a cancel from the main
                            // thread can reach it mid-expand.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                // Local copy so that the rest of this block keeps using this
                                // expander; the title goes in through the constructor and the
                                // other metadata is copied so that the expanded playlist keeps
                                // them.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = playlist.description;
                                currentExpander.info = playlist.info;
                                currentExpander.author = playlist.author;
                                currentExpander.image = playlist.image;
                                // The four arrays are passed in the same order as the resource
                                // ids: files, titles, descriptions, track types.
                                expandedPlaylist = currentExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, so a cancelled expander gives CANCELLED_EXPANDING even
                    // when a playlist was built, and nothing is saved.
                    if (expander != null
                            && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the shared playlist is replaced and the
                        // broadcast sent; the optional save then moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager
                                    .sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, fileUrl);
                        }
                    }
                    else {
                        // Reached when getResources returned null and no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getSharedPlaylist();
                final String fileUrl = intent.getStringExtra(EXTRA_FILENAME);
                // A null shared playlist or an empty or missing filename ends in ERROR_SAVING with
                // an error broadcast.
                savePlaylist(playlist, fileUrl);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand so don't throw an error for unknown action
            }
        }
    }

    /**
     * Example: fileUrl "" skips the write and sends an error broadcast whose filename extra is ""
     * and whose status is ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileUrl) {
        boolean saved = false;
        if (playlist != null && fileUrl != null && !"".equals(fileUrl)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this loader; it leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileUrl);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e) {
                    // The exception is only logged; saved stays false, so the else branch below
                    // reports ERROR_SAVING.
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            broadcastPlaylistSaved(fileUrl);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileUrl, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first for in-process reads such as broadcastError; commit() then writes
        // synchronously on this thread, so readStatus sees the new value once this returns.
        status = value;
        putStatus(STATUS, value);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are left out of the intent.
     */
    private void broadcastError(String fileUrl, String playlistId) {
        // The status extra is whatever the caller set just before the call, so callers set their
        // status first.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileUrl != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, fileUrl);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String fileUrl) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileUrl);
        broadcastManager.sendBroadcast(savedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
