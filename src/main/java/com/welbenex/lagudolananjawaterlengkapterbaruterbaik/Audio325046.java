package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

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
 * Acts as its own click listener and as the adapter's item click and item context listener, so
 * button presses, row taps and row long-press menus all arrive at onClick, onItemClick and
 * onTrackMenuCreate of this class.
 */
public class Audio325046
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     * One checker is shared by all instances; isParentReachable asks it, with the key "material",
     * whether a parent screen named by getParentClassNamesArray can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Background color reported by onToolbarSwatchReady; it stays 0 while the swatch reports -1,
     * which means no color.
     */
    private int toolbarColor;
    private static boolean firstLaunch = true;

    /**
     * The six trackInfo strings are what the info dialog (id 2) shows. showTrackInfo fills them,
     * onPrepareDialog copies each non-empty one into its section, and onSaveInstanceState and
     * onCreate carry them across a restart so the same text comes back.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Menu group id (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, or -1
     * when nothing waits. It doubles as the request code given to requestPermissions, which
     * onRequestPermissionsResult turns back into a ringtone type.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It is reset together with
     * pendingRingtoneType on every outcome of the permission flow.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences, so this initial value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null while a metadata fetch runs; the progress dialog's cancel, showTrackInfo,
     * clearTrackInfo and onDestroy all cancel or drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", so after a restart
     * onCreate sees that a fetch was cut short and passes a maximum age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * A uri equal to this is not fetched again by isNewUri; the value is saved across restarts.
     */
    volatile String lastBadUri;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays set after
     * onServiceDisconnected and after the unbind in onStop, so audioServiceBound, not this field,
     * tells whether the binding is live.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * When set, cache actions call it directly; when null, the same actions go to
     * AudioCacheService as DOWNLOAD or DELETE intents. Only cacheConnection assigns it.
     */
    private AudioCacheService cacheService;
    private boolean shareEnabled = true;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop. CacheSyncTask checks isCancelled before each row, so a
     * cancel ends the sweep at the next row.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These three switches, like shareEnabled, gate both the entries added in onTrackMenuCreate
     * and their handling in onContextItemSelected, so clearing one hides the entry and also
     * ignores any selection of it.
     */
    private boolean alarmSoundEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Inflated once by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the info dialog's text and scroll views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it, a posted
     * scrollTo in onPrepareDialog reapplies it, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * "StatusText" and compared with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace its text instead
     * of queuing new toasts.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when the track resources must be expanded through the playlist manager. The list is
     * then loaded asynchronously and saved in onStop; otherwise onCreate builds it at once.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and the playlist are both ready.
     * onServiceConnected and refreshPlaylistView check it and clear it after acting.
     */
    private boolean playFirstPending;
    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    // Semi-transparent white until a toolbar color is known
    private int activeColor = 0xDFFFFFFF;
    /**
     * Color of the shuffle and repeat indicators in their off state; applyToolbarTint derives it
     * from the toolbar theme and activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction is true, so startRefreshIcon and
     * stopRefreshIcon can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh indicator made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. Both ways of closing it clear the flag, and
     * onPrepareDialog leaves the dialog's views untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced wholesale when the playlist manager reports a
     * load or an expansion, and after onServiceConnected adopts the service's copy it can be the
     * very object the service holds.
     */
    private Playlist playlist;
    private AdTask pendingLoader;
    /**
     * Looked up afresh by updatePlaybackUi and nulled in onStop; progressUpdater stops
     * rescheduling itself once it finds this null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme resource whose app label is used in the fallback share text; -1 until onCreate
     * resolves the default theme.
     */
    int themeId = -1;
    /**
     * audioServiceBound turns true when a connection arrives; serviceBinding is true from
     * bindService until onStop. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a binding still pending is also released.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flipped on each blinker run to switch the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so posted runnables run on the thread that constructed
     * it. showTrackInfo and the dialog error paths post through it to finish the current call
     * before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at creation; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1. It takes precedence over
     * playFirstPending, and onServiceConnected or refreshPlaylistView resets it to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Context menu group ids. onTrackMenuCreate uses the group to name the action and the item id
     * to carry the track index, and onContextItemSelected switches on the group. Groups 1 to 3
     * also serve as request codes for the storage permission.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_ITEM_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int CACHEABLE_ITEM_MENU_GROUP_ID = 12;
    private static final int CANCEL_CACHE_MENU_GROUP_ID = 13;
    private static final int PLAY_AND_CACHE_ITEM_MENU_GROUP_ID = 14;
    private static final int PLAY_ITEM_MENU_GROUP_ID = 15;
    private static final int PAUSE_ITEM_MENU_GROUP_ID = 16;
    private static final int STOP_ITEM_MENU_GROUP_ID = 17;
    private static final int SEEK_TO_BEGINNING_ITEM_MENU_GROUP_ID = 18;
    private static final int UNCACHE_ITEM_MENU_GROUP_ID = 19;

    public Audio325046()
    {
    }

    /**
     * The audio_main layout holds the music_controls stub, the control buttons and the recycler
     * view that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio325046_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Candidate parent activity class names come from the array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A value of -1 for either color means the swatch has none. The background is then left as it
     * is, and applyToolbarTint falls back to a color taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor )
    {
        // background
        if ( backgroundColor != -1 )
        {
            toolbarColor = backgroundColor;
            LinearLayout music_controls = ( LinearLayout ) findViewById(
                    R.id.music_controls );

            // The control bar is tinted only when a view with this id is found.
            if ( music_controls != null )
            {
                music_controls.setBackgroundColor( toolbarColor );
            }
        }

        // foreground
        applyToolbarTint( textColor );
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler view and layout manager exist before any playlist is shown, and saved state is read
     * before choosing how the playlist is obtained, since an open info dialog or an interrupted
     * fetch changes the load age.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Local broadcasts from the audio, ringtone and playlist services reach this activity only
        // through this manager, which onStart registers on.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        // Set when the saved state holds a track whose info fetch was still running; it forces a
        // maximum age of 0 when the playlist is loaded below.
        boolean fetchInterrupted = false;

        setToolbarTitle( R.string.Audio325046_activity_title );

        ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );

        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID the inflated layout keeps the ids from its own XML.
            stub.setInflatedId( View.NO_ID );
            View controls = stub.inflate();

            if ( controls == null )
            {
                // Nothing was inflated; hide the stub
                stub.setVisibility( View.GONE );
            }
        }

        // The field is null on a fresh instance; once found, the button is reused here and by
        // updatePlayPauseButtons.
        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Each control is optional in the layout, so listeners go only on buttons that exist;
        // onClick tells them apart by view id.
        ImageButton prev = ( ImageButton ) findViewById( R.id.prev );

        if ( prev != null )
        {
            prev.setOnClickListener( this );
        }

        ImageButton next = ( ImageButton ) findViewById( R.id.next );

        if ( next != null )
        {
            next.setOnClickListener( this );
        }

        ImageButton shuffle = ( ImageButton ) findViewById(
                R.id.indicator_shuffle );

        if ( shuffle != null )
        {
            shuffle.setOnClickListener( this );
        }

        ImageButton repeat = ( ImageButton ) findViewById(
                R.id.indicator_repeat );

        if ( repeat != null )
        {
            repeat.setOnClickListener( this );
        }

        // The recycler view is expected in audio_main. setHasFixedSize tells it that adapter
        // changes do not alter its own size, which lets it avoid re-measuring itself when rows
        // change.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Resolved only once; a value already set is kept.
        if ( themeId == -1 )
        {
            themeId = AppInfo.getDefaultTheme( this );
        }

        // Restores what onSaveInstanceState wrote, key for key. A missing key yields null, false
        // or 0, so a bundle saved without a running fetch leaves trackInfoItem null.
        if ( savedInstanceState != null )
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // lastBadUri comes back under the key "LastBad7Html", the same key onSaveInstanceState
            // writes; a change to one must be made to the other.
            lastBadUri = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo" );

            if ( trackInfoItem != null )
            {
                fetchInterrupted = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum =
                    savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist =
                    savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear =
                    savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast =
                    savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription =
                    savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY =
                    savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );

            // A saved title is shown again at once, before the service connects and
            // updatePlaybackUi may replace it.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction =
                    savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable =
                    savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Without an intent or without the extra, autoPlayTrack stays -1 and nothing is played
        // automatically.
        Intent intent = getIntent();

        if ( intent != null )
        {
            // If this value is set, it will cause the passed track number to
            // play when the playlist is ready
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
        }

        // Cleared on every creation, so only code that runs after this point can ask for the first
        // track to be played.
        playFirstPending = false;

        // If the manager is already loading or expanding, no new request is sent; the broadcast
        // for the running one delivers the list. On a fresh start the expandable flags are
        // computed here, while after a restart they come from the bundle.
        if ( Audio325046_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            if ( savedInstanceState == null )
            {
                // Both flags get the same result: an expandable playlist always needs the refresh
                // action.
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio325046_track_types,
                                R.array.Audio325046_track_files );
            }

            // Only a running expansion shows the refresh indicator; a plain load does not.
            if ( Audio325046_PlaylistManager.isExpanding( this ) )
            {
                startRefreshIcon();
            }
        }
        else
        {
            // The manager is idle, so whether the resources need expanding is decided afresh.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio325046_track_types,
                    R.array.Audio325046_track_files );

            if ( playlistExpandable )
            {
                // needRefreshAction here causes menu to display a refresh icon
                needRefreshAction = true;
                // A stored list may be up to one day old: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // When the info dialog was open or a fetch was interrupted, 0 is passed instead.
                loadPlaylist( !showingTrackInfo && !fetchInterrupted
                              ? 24L * 60 * 60 * 1000 : 0 );
            }
            else
            {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays with the saved shuffle and repeat modes, and shown at once; no broadcast
                // is involved.
                Playlist.PlaylistExpander builder;
                builder = new Playlist.PlaylistExpander( this );
                builder.name = "Audio325046/playlist_1";
                builder = builder.withResources( this,
                                R.array.Audio325046_track_files,
                                R.array.Audio325046_track_titles,
                                R.array.Audio325046_track_descriptions,
                                R.array.Audio325046_track_types );
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The playlist id is the activity's class name, the same id that expandPlaylist
                // gives its template.
                builder.playlistId = getClass().getName();
                playlist = builder
                        .build();
                // audioService is still null on a new instance, so refreshPlaylistView only sets
                // up the adapter and scroll position; autoplay waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadBanner( this, ( LinearLayout )
                          findViewById( R.id.contentAdLayout ) );

        WindowManager windowManager =
                ( WindowManager ) getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();

        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTint take the foreground color from the toolbar theme until
        // onToolbarSwatchReady reports a real one.
        applyToolbarTint( -1 );
    }

    /**
     * Loads the banner into the same container as onCreate when the base class signals a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner( this, ( LinearLayout )
                          findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState( Bundle inState )
    {
        super.onRestoreInstanceState( inState );
    }

    /**
     * Every key written here has a matching read in onCreate. trackInfoItem is written only while
     * a fetch is under way, so its absence on restore means none was running.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( trackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadUri );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is written only while the dialog is showing and its scroll view is
        // found; otherwise no key is written and onCreate restores 0.
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View sv = trackInfoView.findViewById( R.id.scrollview );

                if ( sv != null )
                {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady",
                startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched. Each created dialog is kept by the framework, so this runs once per id until
     * removeDialog discards it, while onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog retval;

        switch ( id )
        {
        case 2:
        {
            // The inflated view is kept so onPrepareDialog can refill its sections each time the
            // kept dialog is shown again.
            trackInfoView = LayoutInflater.from( this ).inflate(
                    R.layout.audio_track_info, null );
            retval = new android.support.v7.app.AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int id )
                                {
                                    // Clearing the flag on OK, and on cancel below, keeps the
                                    // saved ShowingTrackInfo value in step with what is on screen.
                                    showingTrackInfo = false;
                                }
                            } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
            break;
        }

        case 3:
        {
            ProgressDialog progress = new ProgressDialog( this );
            retval = progress;
            progress.setMessage( getString( R.string.getting_track_info ) );
            progress.setIndeterminate( true );
            progress.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    // Cancelling stops the fetch and forgets the item, so onSaveInstanceState
                    // saves no fetch; removeDialog makes the next request build a new progress
                    // dialog.
                    if ( trackInfoTask != null )
                    {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog( 3 );
                    }
                }
            } );
            break;
        }

        default:
        {
            retval = super.onCreateDialog( id );
            break;
        }
        }

        return retval;
    }

    /**
     * Runs before each show of a dialog. For id 2 it copies the trackInfo strings into the views;
     * for id 3 it starts the fetch, so showDialog(3) both shows progress and begins the work.
     */
    @Override
    protected void onPrepareDialog( int id, final Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
        case 2:
        {
            // With the flag cleared, the views are left as they are.
            if ( !showingTrackInfo )
            {
                break;
            }

            if ( trackInfoView != null )
            {
                TextView titleText = ( TextView ) trackInfoView.findViewById(
                        R.id.title_text );

                if ( titleText != null )
                {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title row is never blank.
                    String title = trackInfoTitle != null &&
                                   trackInfoTitle.length() > 0
                                   ? trackInfoTitle
                                   : getString( R.string.track_has_no_title );
                    titleText.setText( title );
                }

                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text view. A section shows only when its string is non-empty; for
                // example, an artist of "" hides all three artist views. Any of these views may be
                // absent from the layout, hence the null checks.
                TextView artistText = null;
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading );
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line );
                artistText = ( TextView )
                                  trackInfoView.findViewById( R.id.artist_text );

                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }

                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }

                    if ( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                TextView albumText = null;
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                albumText = ( TextView )
                                 trackInfoView.findViewById( R.id.album_text );

                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }

                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }

                    if ( albumText != null )
                    {
                        albumText.setVisibility( View.GONE );
                    }
                }

                TextView yearText = null;
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                yearText = ( TextView )
                                trackInfoView.findViewById( R.id.year_text );

                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }

                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }

                    if ( yearText != null )
                    {
                        yearText.setVisibility( View.GONE );
                    }
                }

                TextView shoutCastText = null;
                View shoutCastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading );
                View shoutCastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line );
                shoutCastText = ( TextView )
                                     trackInfoView.findViewById( R.id.shoutcast_text );

                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutCastHeading != null )
                    {
                        shoutCastHeading.setVisibility( View.VISIBLE );
                    }

                    if ( shoutCastLine != null )
                    {
                        shoutCastLine.setVisibility( View.VISIBLE );
                    }

                    if ( shoutCastText != null )
                    {
                        shoutCastText.setText( trackInfoShoutcast );
                        shoutCastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutCastHeading != null )
                    {
                        shoutCastHeading.setVisibility( View.GONE );
                    }

                    if ( shoutCastLine != null )
                    {
                        shoutCastLine.setVisibility( View.GONE );
                    }

                    if ( shoutCastText != null )
                    {
                        shoutCastText.setVisibility( View.GONE );
                    }
                }

                TextView descText = null;
                View descHeading = trackInfoView.findViewById(
                        R.id.description_heading );
                View descLine = trackInfoView.findViewById(
                        R.id.description_line );
                descText = ( TextView )
                                trackInfoView.findViewById( R.id.description_text );

                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descHeading != null )
                    {
                        descHeading.setVisibility( View.VISIBLE );
                    }

                    if ( descLine != null )
                    {
                        descLine.setVisibility( View.VISIBLE );
                    }

                    if ( descText != null )
                    {
                        descText.setText( trackInfoDescription );
                        descText.setVisibility( View.VISIBLE );
                        // The scroll restore happens only when a description is shown. Posting it
                        // defers scrollTo until after the pending layout pass, when the new text
                        // has given the ScrollView its height.
                        final ScrollView scrollView =
                                ( ScrollView )
                                        trackInfoView.findViewById( R.id.scrollview );

                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descHeading != null )
                    {
                        descHeading.setVisibility( View.GONE );
                    }

                    if ( descLine != null )
                    {
                        descLine.setVisibility( View.GONE );
                    }

                    if ( descText != null )
                    {
                        descText.setVisibility( View.GONE );
                    }
                }
            }

            break;
        }

        case 3:
        {
            // A local copy is used because the error path below clears the field but still passes
            // the item to ShowTrackInfoRunnable.
            AudioItem trackInfoItem = this.trackInfoItem;

            // Nothing to fetch. ErrorToastRunnable is posted to run after this call rather than
            // inside it.
            if ( trackInfoItem == null )
            {
                if ( handler != null )
                {
                    handler.post( new ErrorToastRunnable( this ) );
                }

                return;
            }

            // Live sources get stream metadata; other items are read from an asset descriptor or
            // fetched from their uri.
            if ( trackInfoItem.source.isLive() )
            {
                // A stream whose uri equals lastBadUri is not fetched again; it is shown from its
                // title and description alone.
                if ( isNewUri( trackInfoItem.uri ) )
                {
                    // The field is set again from the local copy so onSaveInstanceState saves this
                    // fetch while it runs.
                    this.trackInfoItem = trackInfoItem;
                    // It's a stream; get the metadata from the URI
                    TrackResultListener listener =
                            new TrackResultListener( this, trackInfoItem );

                    // The task runs on the stream uri, and TrackResultListener receives the
                    // outcome together with the item it belongs to.
                    RemoteMetadataTask task = new RemoteMetadataTask( listener );
                    trackInfoTask = task;
                    task.execute( trackInfoItem.uri );
                }
                else
                {
                    // URI didn't change, so just display it without updating
                    showTrackInfo( trackInfoItem, TrackInfo.empty() );
                }
            }
            else
            {
                // As for streams, the field is restored so the running fetch is saved with the
                // instance state.
                this.trackInfoItem = trackInfoItem;
                TrackInfoCallback listener =
                        new TrackInfoCallback( this, trackInfoItem );

                // Assets are opened as a file descriptor, with the playlist's audioFolder as a
                // prefix when it is non-empty. Example: folder "tracks" and uri "a.mp3" give
                // "tracks/a.mp3"; a null or empty folder gives "a.mp3".
                if ( trackInfoItem.isAsset() )
                {
                    AssetLoadTask task = new AssetLoadTask( listener );
                    trackInfoTask = task;
                    String path;

                    try
                    {
                        String pathParam = trackInfoItem.uri;
                        String folder = playlist.audioFolder;

                        if ( folder != null && !"".equals( folder ) )
                        {
                            path = folder + "/" + pathParam;
                        }
                        else
                        {
                            path = pathParam;
                        }

                        // openFd throws IOException when the asset cannot be found or cannot be
                        // opened as a descriptor, for instance when it is stored compressed.
                        AssetFileDescriptor afd = getAssets().openFd( path );
                        task.execute( afd );
                    }
                    catch ( IOException e )
                    {
                        // On failure the fetch state is cleared and the dialog is shown from the
                        // item alone; posting keeps that dialog change out of onPrepareDialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;

                        if ( handler != null )
                        {
                            handler.post( new ShowTrackInfoRunnable( this, trackInfoItem ) );
                        }

                        return;
                    }
                }
                else
                {
                    // Every other item has its info fetched from its uri by HtmlFetchTask.
                    HtmlFetchTask task = new HtmlFetchTask( listener );
                    trackInfoTask = task;
                    task.execute( trackInfoItem.uri );
                }
            }

            break;
        }
        }
    }

    /**
     * Runs before every visible period: reads the player type, binds the service unless a binding
     * exists or is pending, registers the three receivers, then redraws the controls, which stay
     * idle until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !audioServiceBound && !serviceBinding )
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and a
            // PLAYER_TYPE extra of 0 travel in the binding intent.
            Intent intent = new Intent(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.START",
                    null,
                    this,
                    AudioService.class );

            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR" );
            // CATEGORY_DEFAULT is added to each filter; a broadcast matches a filter only if all
            // of its categories appear in it.
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();

            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        // Covers the loaded, not loaded, saved, expanded and error broadcasts of
        // Audio325046_PlaylistManager, each handled in PlaylistManagerReceiver.
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        // Called even before the service binds, so the seek bar and title start in the idle state
        // instead of showing stale values.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sweep, unbinds, unregisters
     * the receivers and drops the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is written out through the manager unless the manager already
        // has a save or expansion (which saves) under way.
        if ( playlistExpandable &&
             !Audio325046_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( audioServiceBound || serviceBinding )
        {
            // unbindService also releases a binding still pending, since bindService already
            // registered audioConnection. The flags are reset so the next onStart binds again;
            // audioService itself is kept.
            unbindService( audioConnection );
            audioServiceBound = false;
            serviceBinding = false;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropping these forces fresh lookups later; with seekBar null, a pending progressUpdater
        // run finds no seek bar and stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator and forgets any deferred start.
        stopRefreshIcon();
    }

    /**
     * Request codes 1, 2 and 3 are the menu group ids that setAsSound passes along. A grant maps
     * them to ringtone types 1, 2 and 4 for startSetRingtone with pendingTrackIndex; a denial or
     * an empty result, as for an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
            String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
        case 1:
        {
            if ( ( grantResults.length > 0 ) && ( grantResults[0] ==
                                                  PackageManager.PERMISSION_GRANTED ) )
            {
                startSetRingtone( pendingTrackIndex, 1 );
            }

            break;
        }

        case 2:
        {
            if ( ( grantResults.length > 0 ) && ( grantResults[0] ==
                                                  PackageManager.PERMISSION_GRANTED ) )
            {
                startSetRingtone( pendingTrackIndex, 2 );
            }

            break;
        }

        case 3:
        {
            if ( ( grantResults.length > 0 ) && ( grantResults[0] ==
                                                  PackageManager.PERMISSION_GRANTED ) )
            {
                startSetRingtone( pendingTrackIndex, 4 );
            }

            break;
        }

        // Other request codes belong to the base class.
        default:
        {
            super.onRequestPermissionsResult( requestCode, permissions,
                    grantResults );
        }
        }

        // The pending pair is cleared after every result, including results for other request
        // codes.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Entry point for the three sound menu actions once WRITE_SETTINGS is allowed. Without storage
     * permission it records the request and asks, after an explanation dialog or at once, then
     * returns so that onRequestPermissionsResult finishes the job. With permission it calls
     * startSetRingtone directly; for example, type 3 gives ringtone type 4.
     */
    private void setAsSound( int type, int trackIndex )
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if ( ContextCompat.checkSelfPermission( this,
                "android.permission.WRITE_EXTERNAL_STORAGE" ) !=
             PackageManager.PERMISSION_GRANTED )
        {
            // The rationale check is true when the permission was refused before; the explanation
            // dialog then comes before the system request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    "android.permission.WRITE_EXTERNAL_STORAGE" ) )
            {
                String message = getString(
                        R.string.file_save_permission_request );
                // showConfirmDialog passes the same listener for OK and Cancel, so which decides:
                // only BUTTON_POSITIVE asks for the permission, and any other button abandons the
                // pending request.
                showConfirmDialog( message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions( Audio325046.this,
                                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    pendingRingtoneType );
                            break;
                        }

                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
                return;
            }

            // The menu group id itself is the request code, matched by the cases in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions( this,
                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                    type );
            // Returning here keeps the pending fields set for the permission callback.
            return;
        }

        // Menu type 1, 2, 3 maps to ringtone type 1, 2, 4
        switch ( type )
        {
        case 1:
        {
            startSetRingtone( trackIndex, 1 );
            break;
        }

        case 2:
        {
            startSetRingtone( trackIndex, 2 );
            break;
        }

        case 3:
        {
            startSetRingtone( trackIndex, 4 );
            break;
        }

        default:
        {
            break;
        }
        }

        // Cleared whatever the type, including unknown types that did nothing.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then asks the user to allow writing system settings. On OK it opens the
     * system screen for this package with request code 50, and onActivityResult checks the
     * permission again and resumes through setAsSound. Cancel, dismissal or any other button drops
     * the request.
     */
    private void requestWriteSettingsAndSet( int type, int trackIndex )
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(
                R.string.write_settings_permission_request );
        showConfirmDialog( message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // ACTION_MANAGE_WRITE_SETTINGS with a "package:" uri opens the settings screen
                    // for this app only.
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    intent.setData( Uri.parse(
                            "package:com.welbenex.lagudolananjawaterlengkapterbaruterbaik" ) );
                    startActivityForResult( intent, 50 );
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE:
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }

                default:
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
      );
    }

    /**
     * Only request code 50 from requestWriteSettingsAndSet is handled here. The result code is not
     * consulted; canWriteSettings is asked directly, and a pending request resumes through
     * setAsSound, which may still ask for the storage permission.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                // Both pending values must still be set; if another path has reset them in the
                // meantime, nothing happens.
                if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
                {
                    setAsSound( pendingRingtoneType, pendingTrackIndex );
                }
            }
            else
            {
                // User didn't grant WRITE_SETTINGS, so cancel
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need a connected service and otherwise do
     * nothing. Prev and next go to the service only when it is playing this playlist; otherwise
     * they just move the local current index and redraw the rows. Shuffle and repeat cycle the
     * saved modes.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        int id = view.getId();

        if ( id == R.id.play )
        {
            if ( audioService == null )
            {
                return;
            }

            // The service is handed this activity's playlist on every play press, replacing
            // whatever it held.
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;

            Intent intent = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            // Plays the list's current index, or index 0 when there is no playlist.
            int trackIndex = playlist != null
                             ? playlist.getCurrentIndex()
                             : 0;
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0 );
            startService( intent );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
        }
        else if ( id == R.id.pause )
        {
            if ( audioService == null )
            {
                return;
            }

            Intent intent = new Intent( audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass() );
            startService( intent );
            return;
        }
        else if ( id == R.id.stop )
        {
            if ( audioService == null )
            {
                return;
            }

            Intent intent = new Intent( audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass() );
            startService( intent );
            return;
        }
        else if ( id == R.id.prev )
        {
            if ( isPlayingPlaylist() )
            {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                // Nothing plays here; only the current track of the local list changes, and the
                // rows are redrawn to show it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }

            return;
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingPlaylist() )
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }

            return;
        }
        else if ( id == R.id.indicator_shuffle )
        {
            String message;
            Playlist.ShuffleMode shuffle = getShuffleMode();

            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and is
            // turned off.
            if ( shuffle == Playlist.ShuffleMode.SEQUENTIAL )
            {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                message = getString( R.string.audio_shuffle_is_on );
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString( R.string.audio_shuffle_is_off );
            }

            setShuffleMode( shuffle, message );
            return;
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
            // by a toast.
            String message;
            Playlist.RepeatMode repeat = getRepeatMode();

            // Advance to the next repeat mode
            switch ( repeat )
            {
            case OFF:
            {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                message = getString( R.string.repeating_current_song );
                setRepeatMode( repeat, message );
                break;
            }

            case ONE_TRACK:
            {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                message = getString( R.string.repeating_all_songs );
                setRepeatMode( repeat, message );
                return;
            }

            case ALL_TRACKS:
            {
                repeat = Playlist.RepeatMode.OFF;
                message = getString( R.string.repeat_is_off );
                setRepeatMode( repeat, message );
                break;
            }

            default:
            {
                break;
            }
            }

            return;
        }
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item stays only while
     * needRefreshAction is set, and a deferred startRefreshIcon request is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareInActionBar )
        {
            // Make the share button in the action bar visible
            MenuItem shareItem = menu.findItem( R.id.share );

            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareItem != null )
                {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            // Remove the share menu item
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            // startRefreshIcon clears startProgressWhenReady once it can act on the item.
            if ( startProgressWhenReady )
            {
                startRefreshIcon();
            }
        }
        else
        {
            // Clearing the field keeps startRefreshIcon and stopRefreshIcon from using an item
            // that is no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry; any repeat mode other than the two
     * named ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffle = menu.findItem( R.id.shuffle_mode );

        if ( shuffle != null )
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();

            if ( shuffleMenu != null )
            {
                int selectItem = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                                  ? R.id.shuffle_mode_off
                                  : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem( selectItem );

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        MenuItem repeat = menu.findItem( R.id.repeat_mode );

        if ( repeat != null )
        {
            SubMenu repeatMenu = repeat.getSubMenu();

            if ( repeatMenu != null )
            {
                int selectItem;

                switch ( getRepeatMode() )
                {
                case ONE_TRACK:
                {
                    selectItem = R.id.repeat_mode_single;
                    break;
                }

                case ALL_TRACKS:
                {
                    selectItem = R.id.repeat_mode_all;
                    break;
                }

                case OFF:
                default:
                {
                    selectItem = R.id.repeat_mode_off;
                    break;
                }
                }

                MenuItem item = repeatMenu.findItem( selectItem );

                if ( item != null )
                {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Items left unhandled here, including both shuffle entries, are passed on to the base class
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        Playlist.RepeatMode repeat;

        switch ( item.getItemId() )
        {
        case R.id.refresh:
        {
            // Reexpand the playlist
            saveListPosition();
            // The list position is saved first so that refreshPlaylistView can scroll back to it
            // when the expansion broadcast arrives.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            // The mode is applied, yet the item is reported as unhandled, so
            // super.onOptionsItemSelected also receives it.
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            handled = false;
            break;
        }

        case R.id.repeat_mode_single:
        {
            // Without a playlist the repeat choice is ignored here and passed to the base class.
            if ( playlist == null )
            {
                handled = false;
                break;
            }

            repeat = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode( repeat, null );
            handled = true;
            break;
        }

        case R.id.repeat_mode_all:
        {
            if ( playlist == null )
            {
                handled = false;
                break;
            }

            repeat = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode( repeat, null );
            handled = true;
            break;
        }

        case R.id.repeat_mode_off:
        {
            if ( playlist == null )
            {
                handled = false;
                break;
            }

            repeat = Playlist.RepeatMode.OFF;
            setRepeatMode( repeat, null );
            handled = true;
            break;
        }

        // This entry only shows a toast; the list is not scrolled.
        case R.id.goto_current_track:
        {
            Toast.makeText( this, R.string.no_current_track,
                    Toast.LENGTH_LONG ).show();
            handled = true;
            break;
        }

        // Builds the shared text. With a service track, it is listening_to with the now-playing
        // text, followed by the uri after a space when the item has one; a now-playing text equal
        // to no_track is left out. Otherwise the local current item goes through buildShareText,
        // and if the text is still empty the app label is used.
        case R.id.share:
        {
            String msg = "";

            if ( audioService != null && audioService.hasTrack() )
            {
                String txt = audioService.getNowPlayingText();

                if ( txt != null && txt.length() > 0 &&
                     !txt.equals( getString( R.string.no_track ) ) )
                {
                    msg = getString( R.string.listening_to, txt );
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ( currentItem != null && currentItem.hasUrl() )
                {
                    if ( msg.length() > 0 )
                    {
                        msg += " ";
                    }

                    msg += currentItem.uri;
                }
            }
            else
            {
                if ( playlist != null &&
                     playlist.getCurrentIndex() != -1 )
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildShareText( currentItem );
                }
            }

            if ( msg.length() == 0 )
            {
                msg = getString( R.string.listening_to,
                        AppInfo.getLabel( this, themeId ) );
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction( Intent.ACTION_SEND );
            sendIntent.setType( "text/plain" );
            sendIntent.putExtra( Intent.EXTRA_TEXT, msg );
            startActivity( sendIntent );
            handled = true;
            break;
        }

        case R.id.stop:
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass() );
                startService( intent );
            }

            handled = true;
            break;
        }

        default:
        {
            handled = false;
            break;
        }
        }

        if ( !handled )
        {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick( int index )
    {
        if ( index < 0 )
        {
            // Ignore invalid positions
            return;
        }

        playTrack( index );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry takes the track index as its item id and the action as its group id, which
     * onContextItemSelected reads back. With no playlist or an invalid index nothing is added, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onTrackMenuCreate( ContextMenu menu, int index )
    {
        if ( playlist == null || !playlist.isValidIndex( index ) )
        {
            return;
        }

        // A null item still gets the sound and share entries under a generic header, but no track
        // info entry.
        AudioItem item = playlist.getItem( index );

        if ( item != null )
        {
            menu.setHeaderTitle( item.title );
            menu.add( TRACK_INFO_MENU_GROUP_ID,
                    index, Menu.NONE,
                    R.string.audio_context_menu_track_info );
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Ringtones need a telephony system
        if ( ringtoneEnabled && hasTelephony() )
        {
            menu.add( RINGTONE_MENU_GROUP_ID,
                    index, Menu.NONE,
                    R.string.audio_context_menu_ringtone );
        }

        if ( notificationSoundEnabled )
        {
            menu.add( NOTIFICATION_SOUND_MENU_GROUP_ID,
                    index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound );
        }

        if ( alarmSoundEnabled )
        {
            menu.add( ALARM_SOUND_MENU_GROUP_ID,
                    index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound );
        }

        if ( shareEnabled )
        {
            menu.add( SHARE_ITEM_MENU_GROUP_ID,
                    index, Menu.NONE, R.string.audio_context_menu_share );
        }
    }

    /**
     * Item id -1 is not a track index and goes to the base class. Every handled group returns true
     * even when its checks stop it early, so the base class never sees those selections.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Intent intent;
        AudioItem audioItem;
        boolean selected;
        int id = item.getItemId();

        if ( id == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();

        switch ( groupId )
        {
        case RINGTONE_MENU_GROUP_ID:
        {
            if ( !ringtoneEnabled )
            {
                break;
            }

            // With WRITE_SETTINGS already allowed, go straight to the storage permission step in
            // setAsSound; otherwise ask for settings access first.
            if ( canWriteSettings() )
            {
                setAsSound( RINGTONE_MENU_GROUP_ID, id );
            }
            else
            {
                requestWriteSettingsAndSet( RINGTONE_MENU_GROUP_ID, id );
            }

            break;
        }

        case NOTIFICATION_SOUND_MENU_GROUP_ID:
        {
            if ( !notificationSoundEnabled )
            {
                break;
            }

            if ( canWriteSettings() )
            {
                setAsSound( NOTIFICATION_SOUND_MENU_GROUP_ID, id );
            }
            else
            {
                requestWriteSettingsAndSet(
                        NOTIFICATION_SOUND_MENU_GROUP_ID, id );
            }

            break;
        }

        case ALARM_SOUND_MENU_GROUP_ID:
        {
            if ( !alarmSoundEnabled )
            {
                break;
            }

            if ( canWriteSettings() )
            {
                setAsSound( ALARM_SOUND_MENU_GROUP_ID, id );
            }
            else
            {
                requestWriteSettingsAndSet( ALARM_SOUND_MENU_GROUP_ID, id );
            }

            break;
        }

        case TRACK_INFO_MENU_GROUP_ID:
        {
            if ( playlist != null )
            {
                audioItem = playlist.getItem( id );

                if ( audioItem != null )
                {
                    trackInfoItem = audioItem;
                    // trackInfoItem must be set before showDialog(3). onPrepareDialog for id 3
                    // reads it to start the fetch, and posts ErrorToastRunnable when it is null.
                    showDialog( 3 );
                }
            }

            break;
        }

        case SHARE_ITEM_MENU_GROUP_ID:
        {
            if ( !shareEnabled )
            {
                break;
            }

            Intent sendIntent = null;

            // A shared row uses buildShareText for that row; with no playlist or no item, an error
            // toast is shown instead.
            if ( playlist != null )
            {
                audioItem = playlist.getItem( id );

                if ( audioItem != null )
                {
                    String msg = buildShareText( audioItem );

                    if ( msg.length() == 0 )
                    {
                        msg = getString( R.string.listening_to,
                                AppInfo.getLabel( this, themeId ) );
                    }

                    sendIntent = new Intent( Intent.ACTION_SEND );
                    sendIntent.setType( "text/plain" );
                    sendIntent.putExtra( Intent.EXTRA_TEXT, msg );
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }

            if ( sendIntent != null )
            {
                startActivity( sendIntent );
            }

            break;
        }

        // Downloads a track into the cache and plays it when the download completes; live or
        // non-cacheable items are skipped.
        case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
        {
            if ( playlist == null )
            {
                break;
            }

            audioItem = playlist.getItem( id );

            if ( audioItem == null || !audioItem.isCacheable() ||
                 audioItem.source.isLive() )
            {
                break;
            }

            // Each PendingIntent gets its own request code from RequestCodes.next(); the system
            // matches PendingIntents by request code and intent, not by their extras.
            int requestCode = RequestCodes.next();
            Playlist list = playlist;
            String title = audioItem.title;
            intent = new Intent(
                    "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.PLAY",
                    null,
                    this,
                    AudioService.class );
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", id );
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0 );

            if ( list != null )
            {
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_ID",
                        list.id );
            }

            // The play intent carries the playlist id, the manager's action prefix and a pending
            // intent that loads "Audio325046_playlist.json", the same file that loadPlaylist
            // names.
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio325046_PlaylistManager.getActionPrefix() );

            if ( title != null && !title.isEmpty() )
            {
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TITLE", title );
            }

            Intent playlistLoadIntent =
                    Audio325046_PlaylistManager.createLoadIntent( this, "Audio325046_playlist.json" );
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService( this,
                            RequestCodes.next(),
                            playlistLoadIntent, 0 ) );

            PendingIntent playIntent = PendingIntent.getService( this, requestCode,
                    intent, 0 );

            // A null PendingIntent ends the action with an error toast before any download starts.
            if ( playIntent == null )
            {
                Toast.makeText( this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG ).show();
                break;
            }

            // A bound cache service gets the call directly; otherwise AudioCacheService is started
            // with a DOWNLOAD intent carrying AUTOPLAY true and the play intent.
            if ( cacheService != null )
            {
                cacheService.startDownload( audioItem.uri, false, true, playIntent );
            }
            else
            {
                intent = new Intent(
                        "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class );
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI",
                        audioItem.uri );
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", true );
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT",
                        playIntent );
                startService( intent );
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // Caches a track without playing it, with the same live and cacheable checks, and AUTOPLAY
        // false on the intent path.
        case CACHEABLE_ITEM_MENU_GROUP_ID:
        {
            if ( playlist == null )
            {
                break;
            }

            audioItem = playlist.getItem( id );

            if ( audioItem == null || !audioItem.isCacheable() ||
                 audioItem.source.isLive() )
            {
                break;
            }

            if ( cacheService != null )
            {
                cacheService.download( audioItem.uri );
            }
            else
            {
                intent = new Intent(
                        "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class );
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI",
                        audioItem.uri );
                intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", false );
                startService( intent );
            }

            break;
        }

        // Cancelling needs a bound cache service; with none, the selection does nothing.
        case CANCEL_CACHE_MENU_GROUP_ID:
        {
            if ( playlist != null && cacheService != null )
            {
                audioItem = playlist.getItem( id );

                if ( audioItem != null )
                {
                    cacheService.cancelDownload( audioItem.uri );
                }
            }

            break;
        }

        case PLAY_AND_CACHE_ITEM_MENU_GROUP_ID:
        case PLAY_ITEM_MENU_GROUP_ID:
        {
            playTrack( id );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // Pause and stop act only when the service is playing this playlist and the chosen row is
        // its current index; for any other row nothing happens.
        case PAUSE_ITEM_MENU_GROUP_ID:
        {
            if ( audioService == null || playlist == null )
            {
                break;
            }

            selected = playlist.isSameAs( audioService.getPlaylist() ) &&
                       playlist.isCurrentIndex( id );

            if ( !selected )
            {
                // The selected track is not playing
                break;
            }

            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            intent = new Intent( audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass() );
            startService( intent );
            break;
        }

        case STOP_ITEM_MENU_GROUP_ID:
        {
            if ( audioService == null || playlist == null )
            {
                break;
            }

            selected = playlist.isSameAs( audioService.getPlaylist() ) &&
                       playlist.isCurrentIndex( id );

            if ( !selected )
            {
                break;
            }

            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            intent = new Intent( audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass() );
            startService( intent );
            break;
        }

        case SEEK_TO_BEGINNING_ITEM_MENU_GROUP_ID:
        {
            if ( audioService == null || playlist == null )
            {
                break;
            }

            boolean changed = false;
            selected = playlist.isSameAs( audioService.getPlaylist() ) &&
                       playlist.isCurrentIndex( id );

            // The current track is rewound in the player. In either case a bound cache service
            // rewinds its stored position for that uri to 0, and the list is redrawn only if one of
            // these happened.
            if ( selected )
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay( false );
                audioService.seekTo( 0 );

                if ( cacheService != null )
                {
                    cacheService.setPosition( playlist.getUri( id ), 0 );
                }

                changed = true;
            }
            else if ( cacheService != null )
            {
                cacheService.setPosition( playlist.getUri( id ), 0 );
                changed = true;
            }

            if ( changed )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }

            break;
        }

        // A cached copy is deleted through the bound service or, if there is none, by a DELETE
        // intent to AudioCacheService.
        case UNCACHE_ITEM_MENU_GROUP_ID:
        {
            if ( playlist == null )
            {
                break;
            }

            audioItem = playlist.getItem( id );

            if ( audioItem != null )
            {
                if ( cacheService != null )
                {
                    cacheService.deleteDownload( audioItem.uri );
                }
                else
                {
                    intent = new Intent(
                            "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class );
                    intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI",
                            audioItem.uri );
                    startService( intent );
                }
            }

            break;
        }

        default:
        {
            return super.onContextItemSelected( item );
        }
        }

        return true;
    }

    /**
     * The scroll position and current track are saved each time the activity leaves the
     * foreground, so a later creation can scroll back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running fetch. onSaveInstanceState has already run by this point, so clearing
     * trackInfoItem does not change what was saved.
     */
    @Override
    public void onDestroy()
    {
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sweeps the playlist against the cache records on a background thread: it pins or unpins
     * downloads depending on whether their files exist, restarts queued downloads when allowed,
     * and marks the current track with the player state. The activity field must be set before
     * execute. The result is a Boolean telling onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio325046 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                // Both network policies are read once per sweep, so a policy change during a sweep
                // applies from the next run.
                boolean keepingAllowed = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                // With a service the sweep also tracks the current track. When the service holds
                // another list, rows are compared with AudioItem.empty(), and isSame stays false
                // so the current-track marking below is skipped.
                if ( activity.audioService != null )
                {
                    boolean isSame = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();

                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for ( int i = 0; i < listSize && !isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );

                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs( currentItem );

                            if ( activity.cacheService.isCached( uri ) )
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem( uri );

                                // A pinned item stays pinned only while keeping is allowed, its
                                // cache path is non-empty and the file at getPath(uri) exists; if
                                // any of these fails it is unpinned. Example: when the policy
                                // disallows keeping, every pinned item in the list is unpinned.
                                if ( cacheItem.pinned )
                                {
                                    // Unpin it if keeping is not allowed or
                                    // the cache file no longer exists
                                    boolean fileExists = keepingAllowed &&
                                                             activity.cacheService != null &&
                                                             cacheItem.path != null &&
                                                             cacheItem.path.length() > 0 &&
                                                             new File(
                                                    activity.cacheService.getPath( uri ) ).exists();

                                    if ( !fileExists )
                                    {
                                        activity.cacheService.setDownloaded( uri, false );
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A finished download that is not yet pinned is pinned when
                                    // its file exists, or reset to NONE when it does not; both
                                    // count as a change.
                                    if ( cacheItem.state == CacheItem.Status.DOWNLOADED )
                                    {
                                        // If it's keepable but isn't pinned, pin it
                                        boolean fileExists = keepingAllowed &&
                                                                 activity.cacheService != null &&
                                                                 cacheItem.path != null &&
                                                                 cacheItem.path.length() > 0 &&
                                                                 new File(
                                                        activity.cacheService.getPath( uri ) ).exists();

                                        if ( fileExists )
                                        {
                                            activity.cacheService.setDownloaded( uri, true );
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus( uri, CacheItem.Status.NONE );
                                        }

                                        changed = true;
                                    }
                                }

                                // Check for aborted download requests, etc.
                                CacheItem.Status state = cacheItem.state;

                                // A QUEUED entry is downloaded again when downloads are allowed
                                // and the item is cacheable and not live, which alone does not set
                                // changed. A PLAYING or STREAMING mark on a row that is not the
                                // service's current track becomes STOPPED.
                                if ( downloadAllowed && state == CacheItem.Status.QUEUED )
                                {
                                    if ( item.isCacheable() &&
                                         !item.source.isLive() )
                                    {
                                        activity.cacheService.download( item.uri );
                                    }
                                }
                                else if ( state == CacheItem.Status.PLAYING ||
                                          state == CacheItem.Status.STREAMING )
                                {
                                    if ( !isSame ||
                                         !isCurrent )
                                    {
                                        activity.cacheService.setStatus( uri,
                                                CacheItem.Status.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other player state its status is left alone and continue
                            // skips the change flag.
                            if ( isSame && isCurrent )
                            {
                                // Mark the current track with the player state
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.cacheService.setStatus( uri,
                                                CacheItem.Status.STREAMING );
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus( uri,
                                                CacheItem.Status.PLAYING );
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setStatus( uri,
                                            CacheItem.Status.PAUSED );
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only pinning is reconciled. Rows that need no change
                    // continue past the flag, so changed is set only when a status was written.
                    int listSize = activity.playlist.size();

                    for ( int i = 0; i < listSize && !isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem( i );

                        if ( item != null )
                        {
                            String uri = item.uri;

                            if ( activity.cacheService.isCached( uri ) )
                            {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem( uri );

                                if ( cacheItem.pinned )
                                {
                                    // Unpin it if keeping is not allowed or
                                    // the cache file no longer exists
                                    boolean fileExists = keepingAllowed &&
                                                             activity.cacheService != null &&
                                                             cacheItem.path != null &&
                                                             cacheItem.path.length() > 0 &&
                                                             new File(
                                                    activity.cacheService.getPath( uri ) ).exists();

                                    if ( !fileExists )
                                    {
                                        activity.cacheService.setDownloaded( uri, false );
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.Status.DOWNLOADED )
                                {
                                    // If it's keepable but isn't pinned, pin it
                                    boolean fileExists = keepingAllowed &&
                                                             activity.cacheService != null &&
                                                             cacheItem.path != null &&
                                                             cacheItem.path.length() > 0 &&
                                                             new File(
                                                    activity.cacheService.getPath( uri ) ).exists();

                                    if ( fileExists )
                                    {
                                        activity.cacheService.setDownloaded( uri, true );
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus( uri, CacheItem.Status.NONE );
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            // doInBackground always returns a Boolean, so the cast holds; nothing is redrawn if
            // the task was cancelled.
            Boolean changed = ( Boolean ) result;

            if ( !isCancelled() )
            {
                if ( changed && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Receives the bound AudioService. After connecting it redraws the controls, starts blinking
     * if the service is paused on this list, settles which playlist object both sides use, and
     * then runs any pending autoplay.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(
                        ComponentName componentName,
                        IBinder service )
                {
                    // We've bound to the local service; get its instance
                    audioService = ( AudioService ) ( ( ServiceBinder ) service ).service.get();
                    // The binder is a ServiceBinder whose service reference yields the
                    // AudioService instance, which only works for a binding within the same
                    // process.
                    audioServiceBound = true;
                    updatePlaybackUi();

                    boolean isPausedHere = audioService != null && isPlayingPlaylist() &&
                                            audioService.getPlayerState() == AudioService.PlayerState.Paused;

                    if ( isPausedHere )
                    {
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                    }

                    if ( playlist != null && audioService != null )
                    {
                        Playlist list = audioService.getPlaylist();

                        // A service list with tracks that isSameAs ours is adopted, so activity
                        // and service then share one Playlist object and its current index. A
                        // service with no list or an empty one is given ours. A non-empty but
                        // different list is left alone.
                        if ( list != null && list.size() != 0 )
                        {
                            if ( playlist.isSameAs( list ) )
                            {
                                // The service is already playing this playlist; use its copy
                                playlist = list;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay( false );
                                PlaylistAdapter adapter =
                                        ( PlaylistAdapter ) recyclerView.getAdapter();

                                if ( adapter != null )
                                {
                                    adapter.setPlaylist( list );
                                }
                            }
                        }
                        else
                        {
                            // Audio service hasn't been initialized yet,
                            // so take the activity's playlist
                            audioService.setPlaylist( playlist );
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                        }

                        // A requested track takes precedence over playFirstPending, and both are
                        // cleared once a track is started.
                        if ( autoPlayTrack >= 0 )
                        {
                            // Start playing the specified track immediately
                            playTrack( autoPlayTrack );
                            autoPlayTrack = -1;
                            playFirstPending = false;
                        }
                        else if ( playFirstPending )
                        {
                            playTrack( 0 );
                            playFirstPending = false;
                        }
                    }

                    // The indicators are redrawn from the current modes now that the connection is
                    // up.
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName componentName )
                {
                    // Only the flag is cleared and audioService keeps its reference; playTrack
                    // sees the cleared flag and binds again.
                    audioServiceBound = false;
                }
            };
    /**
     * When the cache service connects, the shared "audio_cache.dat" is merged first and then the
     * activity's own "Audio325046_cache.dat" is opened.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public final void onServiceConnected(
                        ComponentName componentName,
                        IBinder service )
                {
                    // We've bound to the local service; get its instance
                    cacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).service.get();
                    cacheBound = true;
                    cacheService.mergeCache( "audio_cache.dat" );
                    cacheService.openCache( "Audio325046_cache.dat" );
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName componentName )
                {
                    cacheBound = false;
                    pendingLoader = null;
                }
            };

    /**
     * Makes the position current in the playlist, looks the item up through the adapter, and asks
     * the service to play it. The current index changes even if the lookup then fails, and without
     * a service nothing is played.
     */
    private void playTrack( int position )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                         ( AudioItem ) adapter.getItem( position ) :
                         null;

        if ( item == null )
        {
            return;
        }

        if ( audioService != null )
        {
            // The service is given this playlist each time, so playing a row also makes it the
            // service's active list.
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass() );
            intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", position );

            startService( intent );

            // Make sure the title bar will be updated
            trackTitleView = null;

            // A service reference without a live binding means the connection was lost; binding
            // again with the play intent restores it, and onServiceConnected then redraws.
            // Otherwise the controls are redrawn now, and since trackTitleView was cleared above,
            // updatePlaybackUi rewrites the title from the service when it has a track.
            if ( !audioServiceBound )
            {
                serviceBinding = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Most playback UI and every AudioServiceReceiver action depend on this: the service must
     * exist and hold a list that isSameAs the activity's.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Preferences come first. loadSavedRepeatMode returns null only if getSharedPreferences does,
     * and otherwise defaults to OFF, so the playlist and service fallbacks apply only in that null
     * case. Example: with nothing saved and the playlist set to ALL_TRACKS, the result is still
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode retval = loadSavedRepeatMode();

        if ( retval == null )
        {
            if ( playlist != null )
            {
                retval = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                retval = audioService.getRepeatMode();
            }
            else
            {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default when nothing is saved.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode retval = loadSavedShuffleMode();

        if ( retval == null )
        {
            if ( playlist != null )
            {
                retval = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                retval = audioService.getShuffleMode();
            }
            else
            {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Reads the name that setRepeatMode writes under "REPEAT_MODE"; Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null
               ? Playlist.RepeatMode.valueOf( settings.getString( "REPEAT_MODE",
                       Playlist.RepeatMode.OFF.name() ) )
               : null;
    }

    /**
     * Reads the name that setShuffleMode writes under "PLAYLIST_MODE", with the same valueOf
     * behaviour for unknown names.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null
               ? Playlist.ShuffleMode.valueOf( settings.getString( "PLAYLIST_MODE",
                       Playlist.ShuffleMode.SEQUENTIAL.name() ) )
               : null;
    }

    /**
     * Asks the manager to load "Audio325046_playlist.json", accepting a stored list no older than
     * maxAge milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist( long maxAge )
    {
        Intent intent = new Intent(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.action.LOAD",
                null,
                this,
                Audio325046_PlaylistManager.class );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
                "Audio325046_playlist.json" );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge );
        startService( intent );
    }

    /**
     * The playlist is handed over through setCurrentPlaylist, not inside the intent. The file name
     * must match the one used for loading.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.action.SAVE",
                null,
                this,
                Audio325046_PlaylistManager.class );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
                "Audio325046_playlist.json" );
        // Set before startService, so the list is in place by the time the manager handles SAVE.
        Audio325046_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Starts a fresh expansion from the resource arrays. The template Playlist built here carries
     * the name, modes and id and is handed over through setCurrentPlaylist, while the intent
     * carries the four array ids and the file name. The refresh indicator runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio325046_PlaylistManager.class );
        Playlist.PlaylistExpander builder;
        builder = new Playlist.PlaylistExpander( this );
        builder.name = "Audio325046/playlist_1";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio325046_PlaylistManager.setCurrentPlaylist( builder.build() );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio325046_track_files );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio325046_track_titles );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio325046_track_descriptions );
        intent.putExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio325046_track_types );
        intent.putExtra(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
                "Audio325046_playlist.json" );
        // The expanded playlist replaces the saved one
        intent.putExtra(
                "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        startRefreshIcon();
    }

    /**
     * Before the menu exists, or when the refresh item was removed, the request is only recorded;
     * onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshIcon()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIcon()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        // The deferred flag is cleared too, so a menu created later does not start the indicator.
        startProgressWhenReady = false;
    }

    private String formatTime( int time )
    {
        return TimeFormatter.format( time );
    }

    /**
     * The view is looked up once and kept; if it is not found, the call does nothing.
     */
    private void setCurrentTimeText( String time )
    {
        if ( currentTimeView == null )
        {
            currentTimeView =
                    ( TextView ) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    private void setTotalTimeText( String time )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is saved even when the control bar
     * has no title view.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;

        if ( trackTitleView == null )
        {
            trackTitleView = ( TextView ) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    /**
     * Chooses activeColor and inactiveColor and tints the controls. textColor -1 means none given:
     * the contrast color of the toolbar theme is used, or the previous activeColor when there is
     * no toolbar theme. inactiveColor blends the toolbar theme with activeColor, or equals it
     * without a theme; shuffle and repeat start inactive, and their indicator methods adjust them
     * later.
     */
    private void applyToolbarTint( int textColor )
    {
        if ( textColor == -1 )
        {
            // No color from toolbar, so set the active color based
            // on the toolbar style
            int toolbarId = ThemeUtils.getToolbarThemeRes(
                    this, R.attr.toolbar_theme );

            if ( toolbarId != 0 )
            {
                activeColor = ThemeUtils.contrastColor(
                        ThemeUtils.resolveTheme( this, toolbarId ) );
            }
        }
        else
        {
            activeColor = textColor;
        }

        // Set the inactive color from the toolbar theme if there is one
        inactiveColor = activeColor;
        int toolbarId = ThemeUtils.getToolbarThemeRes(
                this, R.attr.toolbar_theme );

        if ( toolbarId != 0 )
        {
            inactiveColor = ThemeUtils.blend(
                    ThemeUtils.resolveTheme( this, toolbarId ),
                    activeColor );
        }

        ImageView playView = ( ImageView ) findViewById( R.id.play );

        if ( playView != null )
        {
            // SRC_IN replaces the icon's color while keeping its alpha shape.
            playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseView = ( ImageView ) findViewById( R.id.pause );

        if ( pauseView != null )
        {
            pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitleText = ( TextView ) findViewById( R.id.track_title );

        if ( trackTitleText != null )
        {
            trackTitleText.setTextColor( activeColor );
        }

        TextView currentTime = ( TextView ) findViewById( R.id.time_current );

        if ( currentTime != null )
        {
            currentTime.setTextColor( activeColor );
        }

        ImageView prevView = ( ImageView ) findViewById( R.id.prev );

        if ( prevView != null )
        {
            prevView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView nextView = ( ImageView ) findViewById( R.id.next );

        if ( nextView != null )
        {
            nextView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIndicator = ( ImageView ) findViewById( R.id.indicator_shuffle );

        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );

        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = ( TextView ) findViewById( R.id.time_total );

        if ( totalTime != null )
        {
            totalTime.setTextColor( activeColor );
        }
    }

    /**
     * Redraws the control bar from the service. With no service, or with another playlist playing,
     * everything shows the idle state. Otherwise the seek bar range is the track duration,
     * position and duration are formatted with -1 shown as 0:00, and while playing progressUpdater
     * is scheduled one second ahead.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop drops the field; without a seek bar nothing else
        // is updated.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar == null )
        {
            return;
        }

        if ( audioService == null || !isPlayingPlaylist() )
        {
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );
            updatePlayPauseButtons( false );
            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );
            setTrackTitle( getString( R.string.no_track ) );
            // The idle state also ends the pause blink and redraws the rows.
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled( true );

        if ( audioService.hasTrack() )
        {
            seekBar.setMax( audioService.getDuration() );

            // The title is replaced only when it looks stale: no cached view (as after playTrack
            // or onStop), no saved text, or the no_track text. A title set by a
            // NOW_PLAYING_TEXT_CHANGED broadcast is kept otherwise.
            if ( trackTitleView == null ||
                 statusText == null ||
                 statusText.equals( getString( R.string.no_track ) ) )
            {
                setTrackTitle( audioService.getNowPlayingText() );
            }

            int currentTime = audioService.getPosition();
            String progTimeTxt = "0:00";

            if ( currentTime != -1 )
            {
                // Note that -1 is an error code
                seekBar.setProgress( currentTime );
                progTimeTxt = formatTime( currentTime );
            }
            else
            {
                seekBar.setProgress( 0 );
            }

            setCurrentTimeText( progTimeTxt );
            int totalTime = audioService.getDuration();
            String totalTimeTxt = "0:00";

            if ( totalTime != -1 )
            {
                totalTimeTxt = formatTime( totalTime );
            }

            setTotalTimeText( totalTimeTxt );

            boolean isPlaying = audioService.isPlaying();

            // Only start the update timer if we're playing
            if ( isPlaying )
            {
                // Posted on the seek bar, so it runs on the UI thread; progressUpdater then
                // reposts itself while playback continues.
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
        else
        {
            seekBar.setProgress( 0 );
        }

        // The listener reacts only to user drags. It seeks the service only when the service plays
        // this playlist, but updates the time label either way.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar,
                            int progress, boolean fromUser )
                    {
                        if ( fromUser )
                        {
                            if ( audioService != null )
                            {
                                if ( isPlayingPlaylist() )
                                {
                                    audioService.seekTo( progress );
                                }

                                setCurrentTimeText( TimeFormatter.format( progress ) );
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );
        // The pause button shows only while the service is playing this playlist.
        updatePlayPauseButtons( audioService.isPlaying() );
    }

    /**
     * Exactly one of play and pause is visible. The flag is ANDed with isPlayingPlaylist, so a
     * caller passing true while the service plays another list still gets the play button.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Only show as playing when the loaded playlist is the one playing
        isPlaying = isPlaying && isPlayingPlaylist();

        if ( playButton == null )
        {
            playButton = ( ImageButton ) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = ( ImageButton ) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive color; SHUFFLE keeps the icon as
     * it is and uses activeColor.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode )
    {
        ImageButton shuffle = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if ( shuffle != null )
        {
            int color;

            switch ( mode )
            {
            case SEQUENTIAL:
            {
                shuffle.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }

            case SHUFFLE:
            {
                color = activeColor;
                break;
            }

            default:
            {
                shuffle.setImageDrawable(getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                return;
            }
            }

            shuffle.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF is
     * drawn in inactiveColor.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        // Update the repeat indicator
        ImageView repeat = ( ImageView )
                                findViewById( R.id.indicator_repeat );

        if ( repeat != null )
        {
            int color;

            switch ( mode )
            {
            case OFF:
            {
                repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            case ONE_TRACK:
            {
                repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }

            case ALL_TRACKS:
            {
                repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                // This colorPrimary filter is replaced by the SRC_IN filter with activeColor
                // applied after the switch.
                repeat.setColorFilter( ThemeUtils.getThemeColor(this,
                        R.attr.colorPrimary) );
                color = activeColor;
                break;
            }

            default:
            {
                repeat.setImageDrawable(getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                return;
            }
            }

            repeat.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Acts only once the time view has been looked up, and makes the text visible because the
     * blinker may have left it invisible.
     */
    private void stopBlinking()
    {
        if ( blinker != null && currentTimeView != null )
        {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list, shuffling where needed, then
     * updates the indicator, saves the name under "PLAYLIST_MODE" and toasts the message if there
     * is one. Turning shuffle off does not reorder either list.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;

        if ( list != null )
        {
            list.shuffleMode = mode;

            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // Only shuffle the service's list if it doesn't hold the
                // same tracks as the activity's list
                if ( playlist != null ? !list.hasSameTracks( playlist ) : true )
                {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );
        SharedPreferences settings = getPrefs();

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                // commit writes synchronously, so the next loadSavedShuffleMode already sees the
                // new value.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the activity's list, the indicator, the
     * "REPEAT_MODE" preference and an optional toast. Menu selections pass null and so show no
     * toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );
        SharedPreferences settings = getPrefs();

        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * The modes live in a named preferences file; saveListPosition instead uses getPreferences,
     * the activity's own file.
     */
    private SharedPreferences getPrefs()
    {
        String key = "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioActivity";
        return getSharedPreferences( key, Context.MODE_PRIVATE );
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible
     * (-1), plus the playlist's player state name and current index. restoreListPosition reads
     * only "listIndex".
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( firstVisibleItem == -1 )
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );

            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstVisibleItem );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState",
                                playlist.playerState.name() );
                        editor.putInt( "currentTrack",
                                playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );

        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * hands the existing adapter the new playlist. It then scrolls to the saved position and, with
     * a service connected, runs any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio325046 ) );
        }
        else
        {
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();

        if ( playlist == null || audioService == null )
        {
            return;
        }

        if ( autoPlayTrack >= 0 )
        {
            // Start playing the specified track immediately
            boolean playingSame = playlist.isSameAs( audioService.getPlaylist() );

            // A pending track is started only while the service is preparing, or is paused on some
            // other playlist; if the service is playing, or paused on this list, the request is
            // dropped. Example: with the service paused on another list, autoPlayTrack 2 plays row
            // 2.
            if ( audioService.isPreparing() ||
                 ( audioService.isPaused() && !playingSame ) )
            {
                playTrack( autoPlayTrack );
            }

            // autoPlayTrack is cleared even when nothing was played.
            autoPlayTrack = -1;
        }
        else if ( playFirstPending )
        {
            boolean playingSame = playlist.isSameAs( audioService.getPlaylist() );

            if ( audioService.isPreparing() ||
                 ( audioService.isPaused() && !playingSame ) )
            {
                playTrack( 0 );
            }
        }
        else
        {
            return;
        }

        // Reached only from the two branches above, so playFirstPending is cleared whether or not
        // a track started.
        playFirstPending = false;
    }

    /**
     * Makes newList the service's playlist while keeping the service's current track selected. If
     * the service's list is a different object from the activity's playlist and does not represent
     * the same playlist (isSameAs newList), nothing changes. Otherwise the current index may be
     * carried over, and newList takes the service's player state.
     */
    private void syncServicePlaylist( Playlist newList )
    {
        if ( audioService == null || newList == null )
        {
            return;
        }

        Playlist list = audioService.getPlaylist();

        if ( list != null )
        {
            Playlist.prepareMerge();

            if ( !list.isSame( playlist ) )
            {
                if ( !list.isSameAs( newList ) )
                {
                    return;
                }

                // Keep the service's current track selected in the new list
                int selectedItemIndex = list.getCurrentIndex();

                // The old index is trusted only when it still points at the service's current
                // item; otherwise that item is looked up in newList, first as an item and then by
                // uri. Example: the old list has no current index and the playing track is at
                // position 5 of newList, so newList's current index becomes 5.
                if ( selectedItemIndex == -1 ||
                     !AudioItem.areSame( list.getItem( selectedItemIndex ), audioService.getCurrentItem() ) )
                {
                    AudioItem selectedItem = audioService.getCurrentItem();

                    if ( selectedItem != null )
                    {
                        selectedItemIndex = newList.indexOf( selectedItem );

                        if ( selectedItemIndex == -1 )
                        {
                            selectedItemIndex = newList.indexOfUri( selectedItem.uri );
                        }
                    }
                    else
                    {
                        selectedItemIndex = -1;
                    }
                }

                // An index of -1, or one outside newList, leaves its current index unchanged.
                if ( newList.isValidIndex( selectedItemIndex ) )
                {
                    newList.setCurrentIndex( selectedItemIndex );
                }
            }

            // Copied whenever the service has a list, including when that list is the activity's
            // own playlist.
            newList.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist( newList );
        audioService.startIndex = 0;
    }

    /**
     * Examples: title "Song" with artist "A", album "B" and year "1999" gives "Song (A, B, 1999)".
     * Album only gives "Song (B)"; year only gives "Song (1999)". The uri follows after a space
     * when item.hasUrl(). Without a title only the uri is used. The result always goes through
     * the listening_to format.
     */
    private String buildShareText( AudioItem item )
    {
        String text = "";

        if ( item != null )
        {
            String title = item.title;

            if ( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details in brackets are added only when at least one of artist, album or year is
                // non-empty; otherwise the plain title is used.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    String details = title + " (";

                    if ( hasArtist )
                    {
                        details += artist;

                        if ( hasAlbum )
                        {
                            details += ", " + album;
                        }

                        if ( hasYear )
                        {
                            details += ", " + year;
                        }
                    }
                    else if ( !hasAlbum )
                    {
                        // Without artist and album only the year can be present here, since at
                        // least one of the three is.
                        if ( hasYear )
                        {
                            details += year;
                        }
                    }
                    else
                    {
                        details += album;

                        if ( hasYear )
                        {
                            details += ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty at this point, so an item with a url always gets a space
                // between the title and the uri.
                text = item.hasUrl()
                       ? ( title.length() > 0 ? title + " " : title ) + item.uri
                       : title;
            }
            else
            {
                // With no title the text is the uri alone, or empty when there is no uri either.
                String uri = item.uri;

                if ( uri != null && uri.length() > 0 )
                {
                    text = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, text );
    }

    /**
     * True when the uri is non-null and differs from lastBadUri. A null uri never counts as new.
     */
    private boolean isNewUri( String uri )
    {
        return uri != null && !uri.equals( lastBadUri );
    }

    /**
     * Ends the info fetch, as showTrackInfo does first, so a finished request is not saved.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called once the info fields are set; like showTrackInfo, a new info dialog starts at the
     * top. onPrepareDialog fills the views when the dialog is shown.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to prepare: showTrackInfo has no step here, and onPrepareDialog does the work.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Clears the fetch state at once, then posts the display work so it runs after the caller
     * returns. The posted code removes the progress dialog, builds the title and the stream block
     * from info, fills the trackInfo fields and shows dialog 2, which onPrepareDialog then fills
     * in.
     */
    void showTrackInfo( final AudioItem item,
            final TrackInfo info )
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );
                    String title;
                    String shcInfo;

                    // TrackInfo.empty() is compared by identity; passing it, or null, shows only
                    // the item's title and description.
                    if ( info != null && info != TrackInfo.empty() )
                    {
                        boolean isOnline = info.status != 0;

                        // Example: title "News" with summary "Live" gives "News", two line
                        // separators, then "Live".
                        String newLine = System.getProperty( "line.separator" );
                        title = item.title;

                        if ( info.getSummary().length()  > 0 )
                        {
                            title += newLine+newLine+info.getSummary();
                        }

                        // The stream block has five lines: online or offline by status (non-zero
                        // means online), current and unique listeners, peak, maximum and bitrate.
                        shcInfo = getString( isOnline
                                             ? R.string.metadata_status_online
                                             : R.string.metadata_status_offline )
                                  + newLine
                                  + getString( R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners )
                                  + newLine
                                  + getString( R.string.metadata_peak_listeners,
                                        info.peakListeners )
                                  + newLine
                                  + getString( R.string.metadata_max_listeners,
                                        info.maxListeners )
                                  + newLine
                                  + getString( R.string.metadata_bitrate,
                                        info.bitrate );
                    }
                    else
                    {
                        title = item.title;
                        shcInfo = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shcInfo;
                    // Artist, album and year are always blank here, so their sections stay hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, or onPrepareDialog leaves
                    // the views unchanged.
                    showDialog( 2 );
                    isNewUri( item.uri );
                }
            } );
        }
    }

    /**
     * One listener serves OK and Cancel, so it must tell them apart by which; dismissing without a
     * button goes to cancelListener instead.
     */
    private void showConfirmDialog( String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            canWrite = Settings.System.canWrite( this );
        }

        return canWrite;
    }

    /**
     * Reuses one Toast; a null or empty message shows nothing.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Always yields "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        String parentName = "Audio";
        String eventName = parentName.toLowerCase()
                           + "_event";
        return eventName;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean retval = false;
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            retval = true;
        }

        return retval;
    }

    private boolean hasTelephony()
    {
        // Returns false if there's no telephony system on the device,
        // so we know we can't set a ringtone
        TelephonyManager tm = ( TelephonyManager )
                                   getSystemService( Context.TELEPHONY_SERVICE );
        // A null TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
        // rules ringtones out.
        boolean hasTelephony = tm == null ||
                               tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Takes ringtone types 1, 2 and 4, not menu group ids; any other value, including group id 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type )
    {
        int id;

        switch ( type )
        {
        case 1:
        {
            id = R.string.ringtone;
            break;
        }

        case 2:
        {
            id = R.string.notification_sound;
            break;
        }

        case 4:
        {
            id = R.string.alarm_sound;
            break;
        }

        default:
        {
            throw new IllegalArgumentException( "Invalid type: " + type );
        }
        }

        return getString( id );
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for type 1, that telephony exists; each failure ends with a toast
     * giving the reason. Then SetRingtoneService receives the item, the playlist's audio folder
     * and the type.
     */
    private void startSetRingtone( int position,
            int type )
    {
        String ringtoneTypeName;

        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( position ) ?
                                  playlist.getItem( position ) :
                                  null;

                if ( item != null )
                {
                    if ( item.source.isLive() )
                    {
                        // Can't set streaming tracks as ringtones
                        ringtoneTypeName =
                                getRingtoneTypeName( type );
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName );
                        Toast.makeText( this, message,
                                Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // Type 1 is the ringtone; notification and alarm sounds are allowed without
                    // telephony.
                    if ( !hasTelephony() && ( type == 1 ) )
                    {
                        // Can't set ringtone on devices w/o telephony stack
                        Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent intent = new Intent( this,
                            SetRingtoneService.class );
                    intent.putExtra(
                            "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_ITEM",
                            item );
                    intent.putExtra(
                            "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder );
                    intent.putExtra(
                            "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_TYPE",
                            type );
                    startService( intent );
                }
                else
                {
                    Toast.makeText( this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            // Can't set ringtone when external storage is not available
            ringtoneTypeName =
                    getRingtoneTypeName( type );
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible using blinkVisible; it is
     * started when playback pauses on this list and ended by stopBlinking.
     */
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( blinkVisible
                                               ? View.VISIBLE
                                               : View.INVISIBLE );
                blinkVisible = !( blinkVisible );
            }
        }

    } );

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself one second
     * later for as long as the service is playing. It stops when the service or the seek bar is
     * gone, as after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    // Only update while the seek bar is available
                    int currTime = audioService.getPosition();

                    if ( currTime != -1 )
                    {
                        // Note that -1 is an error code
                        seekBar.setProgress( currTime );
                        String progTime = TimeFormatter.format( currTime );
                        setCurrentTimeText( progTime );
                    }
                    else
                    {
                        seekBar.setProgress( currTime );
                        String progTime = "0:00";
                        setCurrentTimeText( progTime );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Brings an expandable playlist up to date on return from the background: a saved EXPANDED
     * status runs the expansion again, a SAVED status reloads the file with a one-day maximum age
     * (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.resume();

            PlaylistStatus status =
                    Audio325046_PlaylistManager.readSavedStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 24L * 60 * 60 * 1000 );
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Applies playlist manager results. A load or an expansion replaces the activity's list with
     * the manager's current one, reapplies the saved modes, syncs the service and redraws; a
     * failed load starts an expansion; an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            boolean updateService;

            if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Decided before the list is replaced, so it is checked against the old playlist:
                // false without a service, true when the service holds no list, otherwise whether
                // its list isSameAs the old one.
                updateService = ( audioService == null ) ?
                                false :
                                ( audioService.getPlaylist() == null ) ?
                                true :
                                audioService.getPlaylist().isSameAs(
                                        playlist );
                // Modes are read before the swap and forced onto the new list, so the saved
                // preferences override any modes stored with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio325046_PlaylistManager.getCurrentPlaylist();

                if ( list != null )
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // A freshly loaded list is written back at once; the expanded branch does not
                    // do this, since the expansion intent already asks the manager to save.
                    savePlaylist();

                    // When the service was already on this playlist or had none, it is pointed at
                    // the new object as well.
                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service already paused on this list resumes the blinking time label, as in
                    // onServiceConnected.
                    boolean isPausedHere = audioService != null && isPlayingPlaylist() &&
                                        audioService.getPlayerState() ==
                                        AudioService.PlayerState.Paused;

                    if ( isPausedHere )
                    {
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable stored list, so the list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                updateService = ( audioService == null ) ?
                                false :
                                ( audioService.getPlaylist() == null ) ?
                                true :
                                audioService.getPlaylist().isSameAs(
                                        playlist );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio325046_PlaylistManager.getCurrentPlaylist();

                if ( list != null )
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                // The indicator stops whether or not the manager returned a list.
                stopRefreshIcon();
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325046.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra holds a PlaylistStatus name; valueOf throws on any other
                // string. Only ERROR_EXPANDING gets a reaction.
                String code = intent.getStringExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.STATUS" );

                if ( code != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( code );

                    switch ( status )
                    {
                    case ERROR_EXPANDING:
                    {
                        stopRefreshIcon();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                    }
                }
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( isPlayingPlaylist() == false )
            {
                return;
            }

            if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state =
                        intent.getStringExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.STATE" );

                // The STATE extra must name a PlayerState constant; valueOf throws
                // NullPointerException when the extra is absent and IllegalArgumentException for
                // an unknown name.
                switch ( AudioService.PlayerState.valueOf( state ) )
                {
                // Preparing already shows the pause button and resets the position to 0:00 before
                // playback begins.
                case Preparing:
                {
                    if ( audioService != null )
                    {
                        setTrackTitle(
                                audioService.getNowPlayingText() );
                    }

                    updatePlayPauseButtons( true );
                    stopBlinking();

                    if ( seekBar != null )
                    {
                        seekBar.setProgress( 0 );
                    }

                    setCurrentTimeText( "0:00" );
                    break;
                }

                case Playing:
                {
                    updatePlaybackUi();
                    updatePlayPauseButtons( true );
                    stopBlinking();
                    break;
                }

                // Paused keeps the position and makes the time label blink.
                case Paused:
                {
                    updatePlayPauseButtons( false );

                    if ( blinker != null )
                    {
                        blinker.start();
                    }

                    break;
                }

                // Stopped resets the position and blanks a real title, leaving the no_track text
                // as it is.
                case Stopped:
                {
                    if ( seekBar == null )
                    {
                        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
                    }

                    if ( seekBar != null )
                    {
                        seekBar.setProgress( 0 );
                    }

                    setCurrentTimeText( "0:00" );
                    updatePlayPauseButtons( false );
                    stopBlinking();

                    if ( statusText != null &&
                         !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( "" );
                    }

                    break;
                }

                default:
                {
                    break;
                }
                }

                // After every state change the rows are redrawn to match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPos = intent.getIntExtra(
                            "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPos );
                    String time = TimeFormatter.format( seekPos );
                    setCurrentTimeText( time );
                }
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text =
                        intent.getStringExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.NOW_PLAYING_TEXT" );
                String value;

                // Empty text shows no_track. While stopped, a real title is blanked instead of
                // replaced; otherwise the new text is shown.
                if ( text == null || text.length() == 0 )
                {
                    value = getString( R.string.no_track );
                }
                else if ( audioService != null &&
                          ( audioService.getPlayerState() == AudioService.PlayerState.Stopped ) &&
                          statusText != null &&
                          !statusText.equals( getString( R.string.no_track ) ) )
                {
                    // Clear the title once playback has stopped
                    value = "";
                }
                else
                {
                    value = text;
                }

                setTrackTitle( value );
            }
            else if ( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR".equals( action ) )
            {
                String message = intent.getStringExtra( "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE" );

                if ( message != null )
                {
                    // Errors appear in the title slot; a null message leaves the title unchanged.
                    setTrackTitle( message );
                }
            }
        }
    }
}
