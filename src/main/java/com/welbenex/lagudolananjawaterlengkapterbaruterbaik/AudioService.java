/*
 * Plays one playlist at a time with a single MediaPlayer and reports state, text, position, track
 * and errors through local broadcasts. onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT
 * intents into calls on the player. A PLAY naming a playlist it does not hold fires the intent's
 * load PendingIntent and waits; the playlist later arrives from a manager's thread through
 * onPlaylistLoaded or onPlaylistExpanded and is adopted on the main thread. play resets the player
 * and prepares it asynchronously, onPrepared starts it, onCompletion advances or stops, and
 * onError stops. All state changes go through setState, which also moves the service into or out
 * of the foreground.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service that every screen binds and starts. It plays the tracks of the playlist it
 * holds with a MediaPlayer and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Mixed case: the STATE broadcast extra carries these names. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Actions, extras and broadcasts all start with this prefix; a receiver's filter must also
     * list CATEGORY_DEFAULT, because send adds that category to every broadcast.
     */
    private static final String PREFIX = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    /**
     * One id for every startForeground call here, so each call replaces the single playback
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** The track to play when a playlist arrives with auto-play on. */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Bound to the main looper, so playlists posted from a manager's worker thread are adopted on
     * the main thread, where the player and the other fields are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Changed only through setState, which also copies it into the held playlist's playerState.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The item handed to the player; null after stop and while waiting for a playlist, when
     * getNowPlayingText shows pendingTitle instead.
     */
    private AudioItem currentItem;
    /**
     * Set by loadThenPlay and consumed once by adopt; setAutoPlay(false) before the playlist
     * arrives means it is adopted but not played.
     */
    private boolean autoPlay;
    /** Id of the playlist a PLAY intent asked a playlist manager to load; null when none. */
    private String pendingPlaylistId;
    private String pendingTitle;
    /**
     * Registered only while waiting on a manager that gave its broadcast prefix; stopWaiting
     * unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlists posted from now on are dropped rather than handed to a
        // released player.
        instance = null;
        stopWaiting();
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when absent; play takes any index outside the list as the playlist's current
            // track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // An id other than the held playlist's, say "b" while "a" is held, or any id with none
            // held, loads that playlist first; no id, or the held one's, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadThenPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE during Preparing is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when advance reports a next track; otherwise nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** May be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Off cancels playing a playlist that a PLAY intent is still waiting for. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Playing a remote track rather than a packaged one. */
    public boolean isStreaming() {
        return state == PlayerState.Playing && currentItem != null && !currentItem.isAsset();
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem != null) {
            return labelOf(currentItem);
        }
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    /** In ms; -1 when no track is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called on a playlist manager's worker thread once a playlist file was read. */
    public static void onPlaylistLoaded(Playlist playlist) {
        post(playlist);
    }

    /** Called on a playlist manager's worker thread with the playlist it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        post(playlist);
    }

    private static void post(final Playlist playlist) {
        // Read once into a local, so an onDestroy clearing the field between the check and the
        // post cannot leave a null; with no service or no playlist the playlist is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /**
     * Takes a fresh copy of the playlist it holds, keeping the current track, or the playlist a
     * PLAY intent waits for. A seed without tracks changes nothing.
     */
    private void adopt(Playlist loaded) {
        if (loaded.size() == 0) {
            return;
        }
        // A playlist that a PLAY waits for comes first: the wait ends, it replaces the held one,
        // and startIndex plays once if autoPlay is still on.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            stopWaiting();
            playlist = loaded;
            if (autoPlay) {
                autoPlay = false;
                play(startIndex);
            }
        } else if (loaded.isSameAs(playlist) && loaded != playlist) {
            int index = loaded.indexOf(currentItem);
            loaded.setCurrentIndex(index != -1 ? index : playlist.getCurrentIndex());
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /** Asks the playlist's manager to load it, then plays the track once it arrives. */
    private void loadThenPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Ends an earlier wait first, so its receiver is unregistered before a new one replaces
        // the field; resetting the player and clearing currentItem stop the old track and make the
        // now-playing text the pending title.
        stopWaiting();
        player.reset();
        currentItem = null;
        pendingPlaylistId = playlistId;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        startIndex = index;
        autoPlay = true;
        // Without a prefix no failure broadcast is heard, and the wait lasts until the matching
        // playlist is posted or stopWaiting runs.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // Either manager broadcast, not-loaded or error, ends the wait, stops and
                    // reports that there is no playlist.
                    stopWaiting();
                    stop();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // Set before sending the load, so the Preparing broadcasts carry the pending title, since
        // currentItem is null.
        setState(PlayerState.Preparing);
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver the playlist, so the wait ends and
            // playback stops.
            stopWaiting();
            stop();
        }
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingTitle = null;
        // Can be called when not waiting: clearing the field means the receiver is unregistered
        // only once.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** Plays the track at index; an index outside the list means the playlist's current track. */
    private void play(int index) {
        // With no track to play there is only an ERROR broadcast; the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. index -1 with current track 2 plays 2; if the current index is invalid too, 0
            // plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resumes the same item object from its paused position instead of preparing it again; a
        // different item, or the same one while not Paused, starts over.
        if (state == PlayerState.Paused && item == currentItem) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        currentItem = item;
        player.reset();
        try {
            if (item.isAsset()) {
                // Packaged tracks live under the playlist's asset folder: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3"; the descriptor is closed once setDataSource has
                // taken it.
                AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback, or onError reports failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set stops the service and names the track's label in the
            // ERROR broadcast.
            stop();
            sendError(getString(R.string.error_unable_to_play, labelOf(item)));
            return;
        }
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
    }

    private static String labelOf(AudioItem item) {
        return item.title != null ? item.title : item.uri;
    }

    private void stop() {
        player.reset();
        currentItem = null;
        setState(PlayerState.Stopped);
        // Ends the started state only; the service lives on while screens are still bound to it.
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say; stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The label is taken before stop clears currentItem; returning true marks the error
        // handled, so MediaPlayer does not go on to call onCompletion.
        String text = currentItem != null ? labelOf(currentItem) : "";
        stop();
        sendError(getString(R.string.error_unable_to_play, text));
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Every state broadcast names the STREAM player type; the now-playing text is sent only on
        // entering Preparing.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
        if (newState == PlayerState.Preparing) {
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        }
        // Playing and Preparing keep the service in the foreground with the notification; Paused
        // leaves the foreground but keeps the notification, and Stopped removes it.
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** Its intent opens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        // Notification channels exist from Android O on; creating one whose id already exists
        // makes no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        // Only with an owner class does tapping open a screen; SINGLE_TOP reuses that screen when
        // it is on top, and FLAG_UPDATE_CURRENT with request code 0 replaces the extras of the
        // earlier intent.
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
