/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast whose action starts with ACTION_PREFIX. The current
 * state goes through setStatus into both the volatile field and SharedPreferences, so the static
 * readStatus and is* helpers can query it from other components. Loaded or expanded playlists are
 * kept in the static lastPlaylist, which expand and save read, so they need an earlier load or
 * setLastPlaylist. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the running loader or expander.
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

public class Audio325048_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance and is shared with callers of getLastPlaylist and
   * setLastPlaylist for the life of the process.
   */
  private static Playlist lastPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * reads and writes these on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;

  private static final String STATUS_KEY = "STATUS";
  private static final String FILENAME_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS_RESULT_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.STATUS";
  private static final String MAX_AGE_MILLISECS_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String FILES_RES_ID_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_KEY = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PREFS_NAME = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager";
  private static final String ACTION_PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public Audio325048_PlaylistManager() {
    super("Audio325048_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Puts a max age of 0, which loadPlaylist treats as no age limit; the one-day default in
   * onHandleIntent applies only when this extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio325048_PlaylistManager.class);
    intent.putExtra(FILENAME_KEY, filename);
    intent.putExtra(MAX_AGE_MILLISECS_KEY, 0l);
    return intent;
  }

  /**
   * Returns the playlist only when the file opens cleanly and is fresh enough; otherwise returns
   * null and leaves NOT_FOUND, STALE or ERROR_LOADING in status. If the loader was cancelled
   * without an error, no status is set here and it stays LOADING for onHandleIntent to report.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        long nowMillis = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          // if we have a good and not-too-old playlist file, load it
          long ageMillis = nowMillis - loader.timestamp;
          if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before any broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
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
   * Returns UNKNOWN when nothing was stored yet; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(name);
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setLastPlaylist(Playlist lastPlaylist) {
    Audio325048_PlaylistManager.lastPlaylist = lastPlaylist;
  }

  /**
   * A null or empty filename or null playlist skips straight to ERROR_SAVING. Success returns
   * early, so the error steps at the end run only on bad input or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  /**
   * Every status change goes through here so the field and the stored copy stay in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_KEY, filename);
    this.broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs =
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the stored status is in place before the broadcast that
        // usually follows.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure occurred; callers must
   * call setStatus first.
   */
  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_RESULT_KEY, this.status.name());
    if (filename != null) {
      intent.putExtra(FILENAME_KEY, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID_KEY, playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expand may end in a save.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every send method uses this, so it must be set before any intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is still reading or writing is told to stop, except while SAVING so a save in
    // progress is not cut off; a started or running expander is cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isReading() || loader.isWriting()) {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
    }
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
          intent.getStringExtra(FILENAME_KEY);
        // When the extra is missing the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms.
        final long maxAgeMillisecs =
          intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
            1000l * 60 * 60 * 24); // default to 1 day

        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
          return;
        }

        // The cancel flags win over any result, so a cancel that arrives after loading still ends
        // as CANCELLED_LOADING.
        if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
          return;
        } else if (playlist == null) {
          Intent result = new Intent();
          result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          result.putExtra(STATUS_RESULT_KEY, this.status.name());
          result.putExtra(FILENAME_KEY, filename);
          broadcaster.sendBroadcast(result);
        } else if (playlist != null) {
          Intent result = new Intent();
          result.setAction(BROADCAST_PLAYLIST_LOADED);
          result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
          // Stored before broadcasting, so a receiver calling getLastPlaylist sees the new
          // playlist.
          lastPlaylist = playlist;
          result.putExtra(FILENAME_KEY, filename);
          result.putExtra(PLAYLIST_ID_KEY, playlist.id);
          broadcaster.sendBroadcast(result);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expands lastPlaylist from four string-array resources named by IDs in the extras; with
        // no earlier playlist it fails at once with ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = lastPlaylist;
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, playlistId);
          return;
        }

        // Missing IDs default to 0, so the caller must pass all four for getStringArray to find
        // them.
        final int filesId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
        final int titlesId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
        final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
        final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
        final String filename =
          intent.getStringExtra(FILENAME_KEY);
        // A null filename passes this test; savePlaylist then rejects it and reports ERROR_SAVING
        // after the expand has succeeded.
        final boolean save = !"".equals(filename) &&
          intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

        Playlist expandedPlaylist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            expander =
              new Playlist.PlaylistExpander(
                playlist.id,
                playlist.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesId);
              String[] titles = res.getStringArray(titlesId);
              String[] descr = res.getStringArray(descriptionsId);
              String[] trackTypes = res.getStringArray(trackTypesId);
              // Copies the source playlist's metadata so the built playlist keeps it.
              expander.description = playlist.description;
              expander.info = playlist.info;
              expander.author = playlist.author;
              expander.image = playlist.image;
              expandedPlaylist =
                expander.expand(
                  files, titles, descr, trackTypes).build();
            }
          }
        }

        // Checked before the null result so a cancelled expand is reported as CANCELLED_EXPANDING,
        // not ERROR_EXPANDING.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendError(null, playlist.id);
          return;
        } else if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, playlist.id);
          return;
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // Replacing lastPlaylist means a later ACTION_SAVE writes the expanded version.
            lastPlaylist = expandedPlaylist;
            result.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
            broadcaster.sendBroadcast(result);
          }
          // The save runs after the expanded broadcast and sends its own saved or error broadcast.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename =
          intent.getStringExtra(FILENAME_KEY);
        // Saves whatever lastPlaylist holds, which may be null; savePlaylist then reports
        // ERROR_SAVING.
        savePlaylist(lastPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // no op
        // cancellation is handled separately
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is acted on here because onHandleIntent would only reach it after the queued work
    // ends. Flags are set, the loader and expander are told to stop, then stopSelf leads to
    // onDestroy; the intent is still passed on, and its branch in onHandleIntent does nothing.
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
}
