/*
 * Runs playlist jobs one at a time on an IntentService worker thread. It can load a saved playlist
 * file with an age check, expand the in-memory playlist with track arrays read from resources, and
 * save a playlist to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static getters, and each
 * outcome is sent as a local broadcast. The playlist is held in a static field that load and
 * expand replace on success and that expand and save read. Cancel intents are acted on in
 * onStartCommand, so they can interrupt a job that is already running.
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

public class Audio325049_PlaylistManager extends IntentService
{
    /**
     * Prefix of every action and broadcast name, exposed by getActionPrefix so receivers can match
     * the broadcasts sent here.
     */
    private static final String ACTION_PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preferences file holding only the last status under the STATUS key, so getStatus can read it
     * from any ContextWrapper, even when no service instance exists.
     */
    private static final String PREFERENCES_NAME = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager";

    /** Default maximum playlist age (one day) when a load intent carries none. */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = (long)1000 * 60 * 60 * 24;

    /**
     * IDs of the string-array resources that the expand action reads; a missing extra yields 0.
     */
    static final String PLAYLIST_FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String PLAYLIST_TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PLAYLIST_STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    private static final String PLAYLIST_PREFERENCES_STATUS = "STATUS";

    /**
     * Set in onCreate; every result broadcast goes through it, so only receivers registered in
     * this process get them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by a cancel intent and read on the worker thread. It is never
     * reset here, so any load or expand this instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelRequested;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
     * expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives service instances; load and expand replace it on success, while
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /** Creates an intent that loads the playlist saved under the specified file name.
     *
     * A maximum age of 0 is passed, so the playlist is loaded regardless of its age.
     *
     * @param context Context.
     * @param filename Name of the file the playlist was saved to.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio325049_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, (long)0);
        return intent;
    }

    /** Gets the current playlist held in memory, may be null. */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /** Sets the current playlist held in memory. */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /** Gets the current playlist status. */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // With no stored value the result stays UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if(sp != null && sp.contains(PLAYLIST_PREFERENCES_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(PLAYLIST_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /** Determines if a playlist is currently loading or being expanded. */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving each report busy
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Determines if a playlist is currently saving or being expanded. */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Determines if the playlist is currently being expanded. */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audio325049_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio325049_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens without cancel or error and is fresh. It sets
     * FRESH, STALE, ERROR_LOADING or NOT_FOUND; a cancel without an error sets nothing, leaving
     * LOADING for onHandleIntent to replace after checking isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        // Stored in the field before opening, so a cancel arriving during the open or read can set
        // its cancel mode.
        playlistFile = new Playlist.PlaylistLoader();

        if(playlistFile != null)
        {
            try
            {
                // Taken before open, so the time spent opening is not counted in the age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasError())
                {
                    long playlistAge = now - playlistFile.timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // is STALE, and one stamped 3,600,000 ms ago is FRESH. A negative age, meaning
                    // a timestamp in the future, is stale unless the maximum is 0 or less.
                    boolean isFresh = maxAgeMilliseconds <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds);

                    // If the playlist is not fresh, don't load it.
                    if(isFresh)
                    {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistFile.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistSaveFilename)
    {
        // A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
        // carrying the file name, which may be null.
        if(playlist != null && playlistSaveFilename != null && !"".equals(playlistSaveFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left in the field. onDestroy leaves it alone while the status is
            // SAVING, but a cancel intent still sets its cancel mode.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if(playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, playlistSaveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after save returns without an IOException.
                    broadcastPlaylistSaved(playlistSaveFilename);
                }
                catch(IOException ioex)
                {
                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistSaveFilename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistSaveFilename, null);
        }
    }

    /**
     * The field and the preferences are both updated, so getStatus readers and the broadcasts see
     * the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PLAYLIST_PREFERENCES_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistSaveFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistSaveFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if(spe != null)
            {
                spe.putString(key, status.name());
                // commit writes synchronously and returns a success flag, which is ignored here.
                spe.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A read or write is flagged as cancelled unless a save is in progress; the expander is
        // cancelled if it has started or is running.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
        {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field, so callers set the error status first.
        intent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if(filename != null) intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        if(playlistId != null) intent.putExtra(PLAYLIST_PLAYLIST_ID_EXTRA, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, while onHandleIntent runs queued intents on the
        // worker thread. Handling cancel here lets it reach a running job instead of waiting
        // behind it.
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;

                if(playlistFile != null)
                {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a loader or expander
                // still active.
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the file name is checked, so isLoading can briefly
                // report true even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // A missing max-age extra falls back to one day, whereas createLoadIntent always
                // supplies 0.
                final long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, PLAYLIST_MAX_AGE_MILLISECS);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the result, so a playlist read before the
                    // cancel is discarded and currentPlaylist is unchanged.
                    if(cancelRequested == true || (playlistFile != null && playlistFile.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a fresh, uncancelled load. The
                                // broadcast carries the file name and playlist ID.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                                broadcastIntent.putExtra(PLAYLIST_PLAYLIST_ID_EXTRA, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // The status sent is the one left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static playlist, so a load or setCurrentPlaylist must come first;
                // with none, it sets ERROR_EXPANDING and broadcasts an error with no file name or
                // ID.
                Playlist playlist = currentPlaylist;

                if(playlist != null)
                {
                    Resources res = null;
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // All four IDs must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, including the
                    // default 0.
                    int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A null file name still passes the empty-string test, so with the save extra
                    // set, savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Checked before any resource work, so a pending cancel skips the expansion
                    // entirely.
                    if(cancelRequested == true)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        res = getResources();
                    }

                    if(res != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if(playlistExpander != null)
                        {
                            String[] trackFiles = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander starts from only the ID and title, so the remaining
                            // metadata is copied from the source playlist.
                            playlistExpander.description = playlist.description;
                            playlistExpander.info = playlist.info;
                            playlistExpander.author = playlist.author;
                            playlistExpander.image = playlist.image;

                            // A null build result falls through to ERROR_EXPANDING below.
                            expandedPlaylist = playlistExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }

                    // Cancellation takes priority over a playlist that was built anyway.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, so getStatus no longer shows EXPANDED afterwards.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Stored again by savePlaylist when its input is valid; otherwise ERROR_SAVING
                // replaces it.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently held; if it is null, or the file name extra
                // is missing or empty, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
