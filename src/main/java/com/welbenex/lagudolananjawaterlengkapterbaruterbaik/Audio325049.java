/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and a track title. Playback belongs to AudioService,
 * which is bound in onStart and driven by startService intents. Its state comes back as local
 * broadcasts that AudioServiceReceiver turns into UI updates. The playlist is either built from
 * resource arrays or loaded, expanded and saved by Audio325049_PlaylistManager, which passes
 * playlists through its static current-playlist slot and replies with broadcasts. Row context
 * menus set sounds after permission checks, share tracks, open track info dialogs and drive
 * AudioCacheService.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Takes control-button clicks through onClick, and row taps and row context menus through the
 * PlaylistAdapter listener interfaces. The adapter created in refreshList receives this activity
 * for those roles.
 */
public class Audio325049 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * seekBar is looked up again by refreshPlaybackUi on every call and is cleared in onStop. The
     * other views are looked up lazily by their setters when their field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart, then unregistered and nulled in
     * onStop, so they are non-null only while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this activity shows. After onServiceConnected it may be the very instance the
     * service holds. isCurrentPlaylistPlaying compares the two with isSameAs.
     */
    private Playlist playlist;
    /**
     * Row index from the launching intent, -1 for none. Whichever of onServiceConnected or
     * refreshList first runs with both a playlist and the service tries to play it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Created once by showToast and reused, so a new message replaces the visible text instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, saved as StatusText. Several places compare it with the
     * no_track string to tell an idle title from a real one.
     */
    private String statusText;
    /**
     * Control tints. Both start as 0xdfffffff and are replaced by applyThemeColors. primaryColor
     * marks active controls and text; secondaryColor marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound holds from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set whenever bindService is called and cleared in onStop, so onStart does
     * not bind again while a connection is still pending.
     */
    private boolean serviceBound = false;
    private ServiceConnection playbackConnection;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private CacheSyncTask cacheTask;
    private boolean bindRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareIcon = true;
    /**
     * Root of dialog 2's layout, inflated in onCreateDialog(2); it is null until that dialog has
     * been created.
     */
    private View trackInfoView;
    /**
     * Holds the visibility the next blinker tick applies: true shows the time, false hides it, and
     * the tick then flips it.
     */
    private boolean blinkVisible = false;
    // Toggles the current time on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Item whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so a recreated
     * activity fetches again. showTrackInfo, clearTrackInfo, the progress dialog's cancel handler
     * and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind dialog 3. It is cancelled when that dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and clearTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Uri for which isNewUri answers false, which skips the remote metadata fetch for live
     * streams; it is saved under LastBad7Html. volatile makes a write from any thread visible to
     * the UI thread that reads it.
     */
    volatile String lastBadUri;
    /**
     * True while dialog 2 is open. showTrackInfo sets it; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text. It is saved in onSaveInstanceState, applied in
     * onPrepareDialog(2), and reset to 0 when a new dialog starts.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. showTrackInfo fills these fields and saved state carries
     * them across recreation; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True when the resource arrays need expanding through the manager. In that case onStop saves
     * the playlist and onRestart reloads it according to the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction holds, otherwise null; the refresh
     * animation expands and collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it later; it is kept across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * When true, row 0 plays once the service and the playlist are both ready, and the flag is
     * then cleared.
     */
    private boolean autoPlayOnLoad;
    private AdTask adLoader;
    /**
     * Built while the activity is constructed on the main thread, so posted runnables run there.
     * showTrackInfo and the dialog 3 paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate fills in the app's default theme. It is passed to AppInfo.getLabel for the
     * fallback share text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * While a permission request is open, pendingRequestCode holds the sound type (1 ringtone, 2
     * notification, 3 alarm) and pendingTrackPosition holds the playlist row index. -1 in both means
     * no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Polls the service once a second for the playback position and writes it to the seek bar and
     * the current-time text. refreshPlaybackUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // After onStop seekBar is null, so a tick arriving then neither updates the UI nor
            // reschedules, and the chain ends.
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // The code treats -1 as no known position. The bar is still given -1, and the time
                // text resets to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Reschedules itself one second later only while the service reports playing.
                // After a pause or stop the chain ends until refreshPlaybackUi posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Fixed answers to the base class: toolbar on, no custom window color handling, not a detail
     * screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs the base class's delayed-ad step first, then loads a banner into contentAdLayout, the
     * same container onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio325049_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need the service and do nothing
     * until onServiceConnected has set audioService. Previous and next fall back to moving this
     * activity's own playlist cursor when the service is playing some other list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this activity's playlist to the service before sending the PLAY intent,
            // so the service plays from this list even if it held another one.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent svc = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // The track to play is the playlist's current row, or row 0 when there is no
                // playlist.
                svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
                this.startService(svc);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                this.startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                this.startService(svc);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying also ensures audioService is non-null, which the
            // getPrevAction call here relies on.
            if (this.isCurrentPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                this.startService(svc);
            } else {
                // When another list, or none, is playing, only the highlighted row moves.
                // notifyDataSetChanged redraws the list so the new current row shows.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                Intent svc = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                this.startService(svc);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A mode other than SEQUENTIAL counts as on, so this tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through repeat modes - off, single track, all tracks
            final Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
            // setRepeatMode shows the matching toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this
                            .getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this
                            .getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this
                            .getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as -1 for a row without a position, is ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackMenuCreate(ContextMenu menu, int index) {
        // Item ids carry the row index and group ids the action code, and onContextItemSelected
        // reads both back. Rows outside the playlist get no menu items.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track-info entry is offered only when the row has an item; otherwise the
                // header falls back to the generic menu title.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the ringtoneEnabled flag and a phone radio, as
            // hasTelephony reports it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids are action codes and item ids are playlist row indexes, as set in
     * onTrackMenuCreate: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track
     * info. The other groups act on caching and on playback of the selected row. Every listed
     * group returns true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemIndex = menuItem.getItemId();
        // Items that carry id -1 were not built by onTrackMenuCreate, so they go to the base
        // class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int group = menuItem.getGroupId();
        boolean isNowPlaying;
        switch (group) {
            case 1:
                // Groups 1 to 3 first need the system write-settings permission. Without it the
                // request is parked in pendingRequestCode and pendingTrackPosition, and
                // onActivityResult retries it when the settings screen returns.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        this.requestSetSound(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // intent stays null when the playlist or the item is absent, so only the error
                    // toast appears and no share activity starts.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String nowPlaying = this.getNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                // Set default message to app name
                                nowPlaying = this.getString(
                                        R.string.listening_to, AppInfo
                                                .getLabel(this,
                                                        themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    nowPlaying);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info is fetched in two steps. The item is parked in pendingItem and
                // progress dialog 3 is shown; onPrepareDialog(3) then starts the fetch for it.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Group 12 downloads a cacheable, non-live item. Without a bound cache service the
            // request goes out as a DOWNLOAD intent with AUTOPLAY false; with one, download is
            // called directly.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService == null) {
                            Intent svc = new Intent(
                                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            svc.putExtra(
                                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI",
                                    item.uri);
                            svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY",
                                    false);
                            this.startService(svc);
                        }
                        else {
                            cacheService.download(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

            // Group 11 downloads the item and then plays it. A PLAY intent for AudioService
            // carries the row index, playlist id, manager prefix, title and a playlist load
            // intent. It is wrapped in a PendingIntent that goes to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isCacheable() &&
                            !item.source.isLive()) {
                        // Each PendingIntent here takes its own code from RequestCodes.next().
                        // With flags 0, Android returns an existing PendingIntent whose code and
                        // intent match, keeping that one's old extras, so an unused code keeps
                        // this call's extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist pl = playlist;
                        final String title = item.title;
                        final Intent svc =
                                new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.PLAY",
                                        null, this, AudioService.class);
                        svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX",
                                itemIndex);
                        svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
                        // Attach the current playlist ID
                        if (pl != null) {
                            final String playlistId = pl.id;
                            svc.putExtra(
                                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_ID",
                                    playlistId);
                        }
                        // Attach the prefix of the playlist manager being used
                        final String prefix = Audio325049_PlaylistManager
                                .getActionPrefix();
                        svc.putExtra(
                                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_MANAGER_PREFIX",
                                prefix);
                        if (title != null && !title.isEmpty()) {
                            svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TITLE",
                                    title);
                        }
                        // Attach a pending intent to reload the playlist
                        final Intent intent = Audio325049_PlaylistManager
                                .createLoadIntent(this, "Audio325049_playlist.json");
                        // createLoadIntent builds a service intent for Audio325049_playlist.json.
                        // It travels as a PendingIntent extra inside the play intent.
                        final PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this,
                                        RequestCodes.next(), intent, 0);
                        svc.putExtra(
                                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        final PendingIntent pendingPlayIntent = PendingIntent
                                .getService(
                                        this,
                                        requestCode,
                                        svc,
                                        0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, startDownload receives the play
                            // PendingIntent directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                            // true carries it as AUTOPLAY_INTENT.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true,
                                        pendingPlayIntent);
                            }
                            else {
                                // Start the cache service to download the item
                                final Intent cacheIntent =
                                        new Intent(
                                                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI",
                                        item.uri);
                                cacheIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                this.startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 19 deletes the item's cached copy: by intent when the cache service is
            // unbound, by a direct call when it is bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent svc = new Intent(
                                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            svc.putExtra(
                                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI",
                                    item.uri);
                            this.startService(svc);
                        }
                        else {
                            cacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row through playTrack.
            case 14:
                this.playTrack(itemIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            case 15:
                this.playTrack(itemIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the row is the service's current item in
            // this same playlist; for another row nothing is sent. startIndex and autoplay are
            // reset before the command.
            case 16:
                if (audioService != null && playlist != null) {
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isNowPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent svc =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null, this,
                                        audioService.getClass());
                        this.startService(svc);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isNowPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent svc =
                                new Intent(
                                        audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                        this.startService(svc);
                    }
                }
                break;

            // Group 18 rewinds. For the row being played, the service seeks to 0 and the cached
            // position is reset. For another row only the cached position resets, which needs the
            // cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    // Check if the item in question is the one that is
                    // currently playing
                    isNowPlaying = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (isNowPlaying) {
                        // Seek to beginning of stream
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            final String uri = playlist.getUri(itemIndex);
                            cacheService.setPosition(uri, 0);
                        }
                        isNowPlaying = true;
                    }
                    else {
                        if (cacheService != null) {
                            final String uri = playlist.getUri(itemIndex);
                            cacheService.setPosition(uri, 0);
                            isNowPlaying = true;
                        }
                    }
                    // isNowPlaying is reused here to mean something changed, and only then is the
                    // list redrawn.
                    if (isNowPlaying) {
                        final RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Unknown groups go to the base class; every case above returns true.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo holds, and it needs the view
                // inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (title == null || title.length() <= 0) {
                            title =
                                    getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView artistText = trackInfoView
                            .findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description follow one pattern. With
                    // text, the heading, the divider line and the text view become visible. Null
                    // or empty hides all three with GONE, so no blank section remains.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumText = trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearText = trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading
                                    .setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scrollTo is posted so that it runs after the new description
                                // text has been laid out. trackInfoScrollY is the restored offset,
                                // or 0 for a new dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch remote metadata only when the uri differs from lastBadUri.
                    // A null uri, or one equal to lastBadUri, shows the dialog with empty info and
                    // no fetch.
                    if (item.source.isLive()) {
                        if (isNewUri(item.uri)) {
                            pendingItem = item;
                            final RemoteMetadataTask.PlaylistListener listener =
                                    new Audio325049RemoteListener(this, item);
                            // Launch a new task to get the track information
                            // in the background
                            final RemoteMetadataTask task =
                                    new RemoteMetadataTask(listener);
                            infoTask = task;
                            // The remote task reports through Audio325049RemoteListener, which is
                            // built with this activity and the item. infoTask keeps the task so a
                            // cancel can stop it.
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            this.showTrackInfo(item, TrackInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final InfoCallback listener =
                                new Audio325049InfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetLoadTask task = new AssetLoadTask(
                                    listener);
                            infoTask = task;
                            try {
                                String trackName = item.uri;
                                // Assets are opened under the playlist's audioFolder when one is
                                // set. For example, folder music and uri a.mp3 open music/a.mp3.
                                final String folder = playlist.audioFolder;
                                if (folder != null && !"".equals(folder)) {
                                    trackName = folder + "/" + trackName;
                                }
                                task
                                        .execute(new AssetFileDescriptor[]{getAssets().openFd(
                                                trackName)});
                            } catch (IOException e) {
                                // A missing asset still ends in the info dialog. The progress
                                // dialog is dismissed and the info dialog shows the item's own
                                // title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio325049ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither live nor assets are fetched through
                            // HtmlFetchTask with the item's uri.
                            final HtmlFetchTask task = new HtmlFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing pending the progress dialog is removed and the user is told. The
                    // post defers the removal until this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Audio325049ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children; a new one is inflated each time the dialog is created.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(
                        R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save or
                                // prepare no longer treats the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(
                        this);
                d = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the metadata check since the user cancelled
                        // it
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards this instance, so the next showDialog(3)
                            // builds a fresh dialog and runs onPrepareDialog, which starts a new
                            // fetch. A cancel with no task running leaves everything as it was.
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is under way; onCreate treats its presence as active track
        // info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position if track info is visible
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The offset is read from the live view here, because otherwise the field is set
                // only when a dialog starts or state is restored.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressStartPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        // Cleared on pause. onRetainCustomNonConfigurationInstance sets it again when the activity
        // is kept across a configuration change, which comes after this pause.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being issued while the first is still pending;
        // playTrack sets it too when it binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent svc = new Intent(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.START", null,
                    this, AudioService.class);
            svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
            // Bind to the service
            this.bindService(svc, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each field is nulled in onStop, so every start registers fresh receivers with filters
        // listing the actions they test for.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED");
            filter
                    .addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED");
            filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED");
            filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver,
                                filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                    .addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                    .addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // If audioService is still set from an earlier connection, this reflects the service at
        // once. Otherwise it shows the idle state until onServiceConnected runs it again.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is staged and saved before the activity leaves, unless the manager
        // is already saving (or expanding, which saves).
        if (playlistExpandable &&
                !Audio325049_PlaylistManager
                        .isSaving(this)) {
            // Save the current playlist, if a save is not already under way
            savePlaylist();
        }

        // Cancelled here because its loop reads this activity's fields.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a requested binding too, connected or not. bindRequested is reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            // unbindService also drops a bind that is still pending, which is why bindRequested
            // alone is enough to reach it.
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These two views are looked up again on next use: setTrackTitle and refreshPlaybackUi
        // fetch them when null.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressStartPending, so onCreateOptionsMenu will not replay a refresh
        // animation requested before the stop.
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // audioService is dropped only here; onStop unbinds but keeps the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        // Check for and show share action menu item
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh icon if the playlist is downloadable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that began before this menu existed left progressStartPending set; it
            // starts now that the item is known.
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();
                final MenuItem modeItem =
                        shuffleMenu
                                .findItem(shuffleMode ==
                                        Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                // OFF, and any value other than ALL_TRACKS or ONE_TRACK, maps to the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                final MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        // Items that leave handled false also go to the base class.
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;

            case R.id.share:
                // With no service or no track, the share text describes the playlist's current row
                // through getNowPlayingText. Otherwise it is the service's now-playing text in the
                // listening_to format, skipped when it is the no_track text, then a space and the
                // current item's uri. Title Song with uri u gives the listening_to text for Song,
                // a space, then u.
                String nowPlaying = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist
                                .getCurrentItem());
                    }
                }
                else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying =
                                getString(
                                        R.string.listening_to,
                                        title);
                    }
                    final AudioItem currentItem = audioService
                            .getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                if (nowPlaying.length() == 0) {
                    // Set default message to app name
                    nowPlaying =
                            getString(
                                    R.string.listening_to,
                                    AppInfo.getLabel(
                                            this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position, then asks the manager to expand the playlist again
            // from resources. The PLAYLIST_EXPANDED broadcast later replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle entries leave handled false, so they also reach the base class.
            // setShuffleMode gets no confirmation text, so no toast appears.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when there is a playlist; with none, the item falls through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Becomes true when saved state shows the info dialog open or a fetch pending; it selects
        // a zero maximum age for the playlist load below.
        boolean trackInfoActive = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio325049_activity_title);

        // Android calls this on the main thread when the bind completes. It reads the service from
        // the binder, refreshes the UI, and reconciles playlists before any deferred auto-play.
        playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                // The binder must be a ServiceBinder whose service reference yields the
                // AudioService; any other binder type throws ClassCastException.
                audioService =
                        (AudioService) ((ServiceBinder) binder).service.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null &&
                        isCurrentPlaylistPlaying()) {
                    // A service already paused on this list makes the time blink at once, as the
                    // Paused broadcast would.
                    if (audioService.getPlayerState() ==
                            AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                /*
                 * Connect the current playlist to the player, or adopt the
                 * player's playlist if it is the same playlist
                 */
                if (playlist != null && audioService != null) {
                    // A service with no playlist, or an empty one, takes this activity's list. If
                    // the service's list isSameAs this one, its instance replaces this one here
                    // and in the adapter, so both share one cursor and state. A different list is
                    // left alone.
                    final Playlist pl = audioService.getPlaylist();
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(pl)) {
                        // From here on, cursor moves in this activity change the list the service
                        // plays.
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Make sure to use the new Playlist rather than
                        // the old one
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                    // A track from the launching intent plays first and both auto-play requests
                    // are then cleared; otherwise autoPlayOnLoad plays row 0.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnLoad = false;
                    }
                    else if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
                // With no playlist the modes can come from the service, so the indicators are
                // redrawn after connecting.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last value.
                serviceBound = false;
            }
        };

        // Connection for the cache service. On connect it calls mergeCache with audio_cache.dat
        // and then openCache with this activity's own cache file, in that order.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                // Cast the same way as the playback connection; cacheBound follows the
                // connection's state.
                cacheService =
                        (AudioCacheService) ((ServiceBinder) binder).service.get();
                cacheBound = true;
                // Set the cache and index file names used by the service
                cacheService
                        .mergeCache("audio_cache.dat");
                cacheService
                        .openCache("Audio325049_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                adLoader = null;
            }
        };

        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The music controls are embedded in the activity layout - inflate
            // them in the stub
            controlStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout
            // instead of replacing it.
            controlStub.setInflatedId(View.NO_ID);
            View controls = controlStub.inflate();
            if (controls == null) {
                // Hide the control area
                controlStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields for updatePlayPauseButtons; the other control buttons
        // only need this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps any themeId already set; -1 means unset and takes the app's default theme.
        if (themeId == -1) {
            themeId = AppInfo.getDefaultTheme(this);
        }
        // Restores the fields written by onSaveInstanceState. Android restores the managed dialogs
        // themselves, and onPrepareDialog refills them from these fields.
        if (savedInstanceState != null) {
            trackInfoActive =
                    (savedInstanceState.getBoolean("ShowingTrackInfo"));
            showingTrackInfo = trackInfoActive;
            lastBadUri =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A pending fetch counts as active track info even if the dialog was not yet showing.
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            // Get our saved track info text
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown at once; a later refreshPlaybackUi may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending =
                    savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState
                            .getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState
                            .getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a row index, -1 when absent. It is used once both the service and
            // the playlist are available.
            autoPlayTrack = intent
                    .getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayOnLoad starts false on every creation.
        autoPlayOnLoad = false;

        // With no load under way, there are two paths. When the track resources need expanding, the
        // playlist is loaded through the manager and the refresh action is shown. Otherwise it is
        // built directly from resources and listed now.
        if (!Audio325049_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the track type and track file arrays.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio325049_track_types, R.array.Audio325049_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age asked of a stored playlist. If the
                // track info dialog or its fetch was active before recreation, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                // The name, load mode, modes and playlistId here are the same values
                // expandPlaylist uses for its staged list.
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.name = "Audio325049/playlist_3";
                final Playlist.PlaylistExpander resourceBuilder = builder
                        .withResources(this, R.array.Audio325049_track_files, R.array.Audio325049_track_titles, R.array.Audio325049_track_descriptions, R.array.Audio325049_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                // This list is shown at once; no manager broadcast follows on this path.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the refresh flags follow whether the track resources need expanding. On
            // recreation they keep their saved values.
            if (savedInstanceState == null) {
                needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio325049_track_types, R.array.Audio325049_track_files);
                playlistExpandable = needRefreshAction;
            }
            // Check if a refresh is pending, and if so show the refresh
            // indicator
            if (Audio325049_PlaylistManager
                    .isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads, if any
        AdManager.loadBanner(this,
                findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in lastRotation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's default colors; onToolbarSwatchReady repaints with the
        // swatch later.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status =
                    Audio325049_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Load the updated playlist from cache
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist from disk
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
     * permission was granted there, the saved request is retried with the sound type from
     * pendingRequestCode and the row from pendingTrackPosition. Otherwise the saved request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry the pending sound request
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    // requestSetSound stores the pair again. If storage permission is also
                    // missing, it starts a second request keyed by the sound type.
                    requestSetSound(pendingRequestCode, pendingTrackPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type that requestSetSound passed to requestPermissions: 1
     * ringtone, 2 notification, 3 alarm. The row index comes from pendingTrackPosition. Denied
     * results and unknown codes set nothing here, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this activity's sound requests; any other code goes to the base class.
        boolean handled = true;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                handled = false;

        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, so onActivityResult cannot replay an old
        // request.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Color the music controls
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. The manager passes playlists through its static
     * staging slot. getCurrentPlaylist returns null when nothing was staged, and then the current
     * playlist stays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced. The service is reconnected when it has no
                // list, or holds a list that isSameAs the one being replaced.
                boolean reconnectService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, because getRepeatMode and getShuffleMode can
                // fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl =
                        Audio325049_PlaylistManager
                                .getCurrentPlaylist();
                // A null staged playlist leaves everything unchanged.
                if (pl != null) {
                    // Replace playlist with the freshly-loaded one
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // migratePlaylist gives the service the new list, carrying over the current
                    // track and player state, and refreshList then shows it.
                    migratePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist to disk
                    savePlaylist();

                    // Reconnect the service if it was playing this playlist
                    if (reconnectService) {
                        // startIndex is reset to 0 whenever the service is given a playlist here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After a load the UI is rebuilt from the service, and a paused service
                    // restarts the time blink.
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() ==
                                AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist was loaded, so expand it from the
                // resources
                expandPlaylist();
            }
            else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expansion result is handled like a load, except that it is not saved again
                // here and the refresh animation stops afterwards.
                boolean reconnectService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl =
                        Audio325049_PlaylistManager
                                .getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    migratePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Reconnect the service if it was playing this playlist
                    if (reconnectService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist was staged, so the refresh indicator stops either
                // way.
                stopRefreshAnimation();
            }
            else if (!"com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PLAYLIST_SAVED fails the first test, so ERROR is the only action that reaches
                // this branch.
                final String statusName =
                        intent
                                .getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; any other
                    // string throws IllegalArgumentException.
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        // Only an expansion error has a visible effect: the refresh animation
                        // stops.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into seek bar, time, title, button and list updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the service is playing this activity's playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.STATE");
                intent.getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws for any other
                // string and for null.
                final AudioService.PlayerState state = AudioService.PlayerState
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking, and resets the bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and shows play. seekBar may have been cleared in
                    // onStop, so it is looked up again. The title is blanked unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the one-second progress
                    // polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Update the current item (highlight) in the list
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED".equals(action)) {
                // Writes the SEEK_POSITION extra, 0 when absent, into the seek bar and the time
                // text.
                if (seekBar != null) {
                    final int position = intent
                            .getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Update status text
                String np = intent
                        .getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. With the service stopped and a real
                // title showing, the text is blanked instead, matching the Stopped case.
                if (np == null || np.length() == 0) {
                    np = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlayerState() ==
                                AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    np = "";
                }
                setTrackTitle(np);
            }
            else if (!"com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR".equals(action)) {
                // The ERROR_MESSAGE extra, when present, replaces the track title.
                final String msg = intent
                        .getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, since the last toggle may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the playback area from the service. If the service is absent or plays another list,
     * the seek bar is disabled, both times read 0:00 and the title shows no_track. Otherwise the
     * bar takes the track's duration and position, titles and times are filled in, and progress
     * polling starts while playing.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null ||
                    !isCurrentPlaylistPlaying()) {
                // Disable the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                String text = "0:00";
                setCurrentTime(text);
                setTotalTime(text);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Clear selection from the list
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is set
                    // or the title is the no_track placeholder, so another message, such as an
                    // error, stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getPosition();
                    String text;
                    // A -1 position shows 0:00 and an empty bar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    final int duration =
                            audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    text = duration != -1 ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);
                    // Each call made while playing posts the updater, which then reschedules
                    // itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh and replaces the previous one.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only drags by the user seek, so the updater's setProgress calls
                                // do not feed back into seekTo. The current-list check runs again
                                // at drag time, since the service may have switched lists after
                                // this listener was set.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter
                                            .format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // The buttons follow the service's playing flag; updatePlayPauseButtons repeats
                // the current-list check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True only when the service exists, this activity has a playlist, and isSameAs matches the
     * two lists. Much of the UI is gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService
                        .getPlaylist());
    }

    /**
     * Recolors the controls. swatchColor -1 sets primaryColor to the contrast color of the toolbar
     * theme, or keeps it when no theme resource is found; any other value becomes primaryColor.
     * Play, pause, previous, next, title and times use primary; the shuffle and repeat indicators
     * use secondary.
     */
    private void applyThemeColors(final int swatchColor) {
        // If custom color comes in, set primary color and use it
        if (swatchColor == -1) {
            // Get the default color for the toolbar theme
            int themeRes =
                    ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.contrastColor(
                        ThemeUtils.resolveTheme(this, themeRes));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        // Derive the secondary color from the primary color and the theme
        secondaryColor = primaryColor;
        // secondaryColor is the toolbar theme blended with primaryColor, or primaryColor itself
        // when there is no theme resource.
        int themeRes = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.blend(
                    ThemeUtils.resolveTheme(this, themeRes), primaryColor);
        }
        // Update music controls
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        final TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }

    }

    /**
     * Precedence: stored preference, then playlist, then service, then OFF. getStoredRepeatMode
     * substitutes OFF when nothing is stored, so the later sources are reached only when it
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get the repeat mode from the app preferences if possible
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            // No repeat mode stored - get the mode from the playlist, if any
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode =
                getStoredShuffleMode();
        if (mode == null) {
            // No shuffle mode stored - get the mode from the playlist, if any
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named preference file, which any code using this name shares. getPreferences, used for the
     * list position, instead keeps a file tied to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs =
                this.getSharedPreferences(
                        "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioActivity",
                        Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String val =
                    prefs.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(val);
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, written by setShuffleMode; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String val =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        return mode;
    }

    /**
     * setTotalTime and setCurrentTime look their view up once and reuse it; if the layout has no
     * such view they do nothing.
     */
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTime(String pos) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pos);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view is absent, so saved state and later comparisons
        // see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Of the two buttons found, pause shows only when playing is true and this list is the one
     * playing; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while this playlist is the one playing
        final boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint. SHUFFLE keeps the current icon and
     * tints it primary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator =
                findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            // A mode outside both cases gets the shuffle icon and the secondary tint, and returns
            // early.
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * differ by the final tint: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView indicator =
                findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        ThemeUtils.getThemeColor(this,
                                R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Moves this playlist's cursor to index. If the service is known and the adapter has an item
     * for that row, the service is handed this playlist and sent PLAY for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when nothing is played afterwards.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item, the method stops here after
        // moving the cursor.
        AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Nothing is sent before the service has connected at least once.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent svc = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            svc.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", index);
            this.startService(svc);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // serviceBound can be false while audioService is set, after onServiceDisconnected.
            // The service is then bound again using the play intent.
            if (!serviceBound) {
                // Bind to the service so we can get status info and send
                // actions
                bindRequested = true;
                this.bindService(svc, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds the string audio_event.
     */
    private static String getEventAction() {
        final String actionType = "Audio";
        return actionType.toLowerCase() + "_event";
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int pos =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example for an empty list; 0 is stored then.
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences prefs =
                    getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Also save the player state and the current track
                    if (playlist != null) {
                        // The player state name and the current row are stored next to the list
                        // index in the same preference file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before the refresh item exists, the request waits in progressStartPending and
     * onCreateOptionsMenu starts it. With the item present, it expands at once and the flag
     * clears.
     */
    private void startRefreshAnimation() {
        progressStartPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Shows playlist in the list. The first call creates the adapter with this activity as its
     * listeners; later calls swap the playlist into it. It then scrolls to the saved position and,
     * when the service and playlist both exist, handles any pending auto-play.
     */
    private void refreshList() {
        // Set up the list
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio325049));
        }
        else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending row plays only if the service is preparing, or is paused on another list,
            // and the request is cleared either way. Example: autoPlayTrack 3 with the service
            // paused on another list plays row 3; with the service playing, row 3 does not start
            // and the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        ||
                        (audioService.isPaused()
                                && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without autoPlayOnLoad this returns before the flag is touched. With it, row 0
                // plays under the same conditions and the flag clears.
                if (!autoPlayOnLoad) {
                    return;
                }
                final boolean isCurrentList =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        ||
                        (audioService.isPaused()
                                && !isCurrentList)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself is staged in the manager's
     * static slot first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.action.SAVE",
                null, this, Audio325049_PlaylistManager.class);
        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
                "Audio325049_playlist.json");
        Audio325049_PlaylistManager
                .setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stages a playlist built without resources, with the current modes and the class name as id.
     * Passes the resource ids for files, titles, descriptions and track types, plus
     * SAVE_AFTER_EXPANDING. The receiver's PLAYLIST_EXPANDED branch takes the result.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio325049_PlaylistManager.class);
        // Build a new playlist to be expanded from the track resources
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio325049/playlist_3";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio325049_PlaylistManager
                .setCurrentPlaylist(builder.build());
        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio325049_track_files);
        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio325049_track_titles);
        intent.putExtra(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio325049_track_descriptions);
        intent.putExtra(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio325049_track_types);
        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
                "Audio325049_playlist.json");
        // Tell the playlist manager to save the expanded
        // playlist
        intent.putExtra(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation starts at once, or waits in progressStartPending until the menu exists.
        this.startRefreshAnimation();
    }

    /**
     * Asks the manager to load the stored playlist file with the given maximum age in
     * milliseconds. The receiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325049.PlaylistManager.action.LOAD", null, this,
                Audio325049_PlaylistManager.class);
        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
                "Audio325049_playlist.json");
        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the current
     * track and player state when it is the playlist being played.
     */
    private void migratePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                // prepareMerge is called before the comparisons below.
                Playlist.prepareMerge();
                // When current.isSame(playlist) holds, the new list keeps its own cursor and only
                // the player state is copied.
                if (!current.isSame(playlist)) {
                    // If current neither isSame this playlist nor isSameAs the new one, the method
                    // returns and the service keeps its list.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if its item still matches the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first with indexOf, then by uri. If the playing item sits at row 5 of the
                    // new list and the old index no longer matches, index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1 when the item was not found,
                    // leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a playlist and the early return above was not
                // taken.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no playlist; it then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty recorded path, and a file present at the
     * path the service gives for uri.
     */
    private boolean cachedFileExists(String uri, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Ends a fetch and shows dialog 2. The fetch fields are cleared at once, so a cancel or save
     * in between no longer refers to this fetch; the dialog work is posted to the handler.
     */
    void showTrackInfo(AudioItem item, TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final TrackInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // TrackInfo.empty() is compared by reference. That instance, like null, means
                    // no remote data, and only the item's title is used.
                    if (finalInfo != null &&
                            finalInfo != TrackInfo.empty()
                    ) {
                        String sep =
                                System
                                        .getProperty(
                                                "line.separator");
                        // A non-empty summary goes below the title after a blank line: title T and
                        // summary S give T, two line separators, then S.
                        trackInfoTitle =
                                finalInfo.getSummary()
                                        .length() > 0 ?
                                        finalItem.title + sep +
                                                sep +
                                                finalInfo.getSummary() :
                                        finalItem.title;
                        // Stream info lists, one per line: online or offline (a non-zero status is
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastInfo =
                                getString(finalInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        sep +
                                        getString(R.string.metadata_current_listeners,
                                                finalInfo.currentListeners,
                                                finalInfo.uniqueListeners) +
                                        sep +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                finalInfo
                                                        .peakListeners) +
                                        sep +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                finalInfo
                                                        .maxListeners) +
                                        sep +
                                        getString(
                                                R.string.metadata_bitrate,
                                                finalInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description is the item's own.
                    trackInfoArtist =
                            "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the dialog
                    showDialog(2);
                    isNewUri(finalItem.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch as showTrackInfo does, so that a save in between does not restart it.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * onPrepareDialog(2) fills the info views from the trackInfo fields when the dialog shows;
     * here a new info dialog starts at the top, as in showTrackInfo.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * showTrackInfo has no step here: showDialog(2) prepares the dialog through onPrepareDialog.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * False for a null uri or one equal to lastBadUri, which skips the remote metadata fetch for
     * live items.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Builds the share text, wrapped in listening_to. With a title: the title, then whichever of
     * artist, album and year are present, in parentheses, then the uri when the item has a URL.
     * Title Song, artist A and year Y with no album give Song (A, Y). Without a title the uri
     * alone is used; with neither, the empty string is wrapped.
     */
    private String getNowPlayingText(AudioItem item) {
        String np = "";
        if (item != null && item.title != null &&
                item.title.length() > 0) {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist =
                    artist != null && artist.length() > 0;
            final boolean hasAlbum =
                    album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            np = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                np += " (";
                if (hasArtist) {
                    np += artist;
                    if (hasAlbum) {
                        np += ", " + album;
                    }
                    if (hasYear) {
                        np += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    np += album;
                    if (hasYear) {
                        np += ", " + year;
                    }
                }
                else if (hasYear) {
                    np += year;
                }
                np += ")";
            }
            if (item.hasUrl()) {
                if (np.length() > 0) {
                    np += " ";
                }
                np += item.uri;
            }
        }
        else if (item != null && item.uri != null &&
                item.uri.length() > 0) {
            np = item.uri;
        }
        return getString(R.string.listening_to, np);
    }

    /**
     * One listener serves both OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog comes
     * first when Android asks for one; otherwise the system prompt opens. The sound type doubles
     * as the request code, so onRequestPermissionsResult knows which sound to set. With the
     * permission, the sound is set now and the request cleared.
     */
    private void requestSetSound(int type, int index) {
        pendingRequestCode = type;
        pendingTrackPosition = index;
        if (ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check if we should display a permission rationale dialog
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    // OK passes pendingRequestCode, the type just stored, as the
                                    // request code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio325049.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;

                                    default:
                                        // Don't request permission now, and
                                        // forget the pending
                                        // request
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;

                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Don't request permission now, and forget the
                                // pending request
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;

                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the user first, then opens the system write-settings screen for this package with
     * request code 50, where onActivityResult retries. Declining or cancelling forgets the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackPosition = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings
                                // permission
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: scheme points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.welbenex.lagudolananjawaterlengkapterbaruterbaik"));
                                Audio325049.this.startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Applies mode to this playlist, to the service's playlist, to the indicator and to the
     * PLAYLIST_MODE preference, then shows confirm when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String confirm) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // This list is shuffled on every switch to SHUFFLE, even when it was already in that
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Apply the shuffle mode to the playlist held by the service
        final Playlist pl = audioService != null ? audioService
                .getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle it unless it has the same items as this
                // activity's playlist
                boolean shuffle = playlist == null ||
                        (!pl.hasSameTracks(playlist));
                // The service's list is shuffled only when there is no activity playlist, or
                // hasSameTracks says the tracks differ; a list it matches is not shuffled a second
                // time.
                if (shuffle) {
                    pl.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        // Store the mode in preferences
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this preference before it consults any playlist.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirm != null && confirm.length() > 0) {
            showToast(confirm);
        }
    }

    /**
     * Sets the mode on the service and on this playlist, redraws the indicator, and stores
     * REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirm) {
        // Apply the mode to the service and to the playlist in this activity
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        // Store the mode in preferences
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirm != null && confirm.length() > 0) {
            showToast(confirm);
        }

    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, item not a live
     * stream, and telephony when the type is a ringtone. Each failure shows its own toast. A
     * passing item goes to SetRingtoneService with the item, the playlist's audio folder and the
     * RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards getItem. An invalid row, like a null item, shows the
                // error_could_not_get_selected_item message.
                AudioItem item = playlist.isValidIndex(pos) ?
                        playlist.getItem(pos) : null;
                if (item != null) {
                    // A live stream can't be used as a ringtone or sound
                    if (item.source.isLive()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                (this.getRingtoneTypeName(type))),
                                        Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony can't have a ringtone
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start the service to make the selected audio item
                        // into a ringtone or notification sound
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast
                    .makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_no_external_storage,
                                    (this.getRingtoneTypeName(type))),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; setAsRingtoneOrSound passes only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant write settings at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE means no telephony; if the service is
     * unavailable, the device is assumed to have it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only and other states count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Off the main thread, brings the cache service's per-item state into line with the files on
     * disk and with what the player is doing, then redraws the list if anything changed. activity
     * must be set before execute, because doInBackground reads its fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio325049 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // NetworkPolicy decides whether cached files may be used and whether new downloads
                // may start.
                final boolean cacheAllowed =
                        NetworkPolicy.isCacheAllowed();
                final boolean downloadAllowed =
                        NetworkPolicy.isDownloadAllowed();
                // With the service known, playback status is folded in; without it, only
                // downloaded state is checked.
                if (activity.audioService != null) {
                    // Get the current state of the cache for the items in the
                    // current list
                    final boolean isPlayingCurrentList = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, now is AudioItem.empty(), and the per-item
                    // checks below are also gated by isPlayingCurrentList.
                    final AudioItem now = isPlayingCurrentList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isNowPlaying =
                                item.isSameAs(now);
                        if (activity.cacheService
                                .contains(uri)) {
                            final CacheItem cacheItem = activity.cacheService
                                    .getItem(uri);
                            // Pinned items are marked not downloaded when caching is disallowed or
                            // cachedFileExists fails.
                            if (cacheItem.pinned) {
                                if (!(cacheAllowed && activity.cachedFileExists(uri, cacheItem.path))) {
                                    activity.cacheService
                                            .setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // Unpinned DOWNLOADED items are marked downloaded again when the
                                // file is there, and reset to NONE otherwise; both count as a
                                // change.
                                if (cacheAllowed && activity.cachedFileExists(uri, cacheItem.path)) {
                                    activity.cacheService
                                            .setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService
                                            .setStatus(
                                                    uri,
                                                    CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.Status state = cacheItem.state;
                            // QUEUED items are downloaded again when downloads are allowed and the
                            // item is cacheable and not live. PLAYING or STREAMING items that are
                            // not the current track of this list become STOPPED.
                            if (downloadAllowed
                                    && state == CacheItem.Status.QUEUED) {
                                // Download the item in case it didn't actually
                                // get queued
                                if (item.isCacheable() &&
                                        !item.source
                                                .isLive()) {
                                    activity.cacheService
                                            .download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.Status.PLAYING ||
                                    state == CacheItem.Status.STREAMING) &&
                                    (!isPlayingCurrentList || !isNowPlaying)) {
                                // Mark tracks that are no longer playing as
                                // stopped
                                activity.cacheService
                                        .setStatus(uri,
                                                CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track of this list gets STREAMING when the service streams,
                        // PLAYING when it plays, or PAUSED; a stopped service sets nothing.
                        if (isPlayingCurrentList && isNowPlaying) {
                            // Update the cache state of the current track
                            // being played or paused
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService
                                        .setStatus(
                                                uri,
                                                activity.audioService
                                                        .isStreaming() ?
                                                        CacheItem.Status.STREAMING :
                                                        CacheItem.Status.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService
                                    .isPaused()) {
                                activity.cacheService
                                        .setStatus(
                                                uri,
                                                CacheItem.Status.PAUSED);
                                changed = true;
                            }

                        }
                    }
                }
                else {
                    // Reset the cache state of items whose state is out of
                    // sync with what's actually in the media cache
                    final int itemCount = activity.playlist.size();
                    // Without the service: pinned items with a usable file are skipped, and the
                    // other pinned items are marked not downloaded. Unpinned items other than
                    // DOWNLOADED are skipped; DOWNLOADED ones are confirmed or reset to NONE.
                    // Every item that gets through counts as a change.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService
                                .contains(uri)) {
                            CacheItem cacheItem = activity.cacheService
                                    .getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheAllowed && activity.cachedFileExists(uri, cacheItem.path)) {
                                    continue;
                                }
                                activity.cacheService
                                        .setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.cachedFileExists(uri, cacheItem.path)) {
                                    activity.cacheService
                                            .setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService
                                            .setStatus(
                                                    uri,
                                                    CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether to redraw.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
