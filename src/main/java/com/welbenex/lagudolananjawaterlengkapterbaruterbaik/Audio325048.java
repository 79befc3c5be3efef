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
 * Row taps and context-menu creation come in through the two PlaylistAdapter listener interfaces,
 * and every transport and mode button shares the single onClick handler.
 */
public class Audio325048 extends AndromoActivity
   implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ItemContextListener
{
   private static boolean defaultEnabled = true;
   /**
    * Shared by every instance of this activity; isParentReachable asks it whether a parent can be
    * reached, passing the "material" argument.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private TextView totalTimeView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Tracks cacheConnection only: true after its onServiceConnected, false after its
    * onServiceDisconnected.
    */
   private boolean cacheBound;
   /**
    * serviceBound is true once serviceConnection has delivered the AudioService; bindRequested is
    * true from each bindService call until onStop. onStart binds only when both are false, so a
    * bind still in flight is not repeated, and onStop unbinds when either is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * When true, onServiceConnected or refreshList starts track 0 once both a playlist and the
    * service exist, then clears it; onCreate sets it false.
    */
   private boolean autoPlayPending;
   /**
    * The list the adapter shows. onServiceConnected may replace it with the service's own instance
    * when the two match by isSameAs, after which mode changes and index moves are seen by both
    * sides.
    */
   private Playlist playlist;
   private AdTask cacheListener;
   private AudioCacheService cacheService;
   private AudioService audioService;
   private CacheSyncTask cacheTask;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playbackSource = PlayerType.STREAM;

   /**
    * True when the resource arrays describe a playlist that Playlist.isExpandable accepts. Such a
    * list is loaded from and saved to the JSON file through the playlist manager service instead
    * of being built in onCreate, and only then does onStop save it and onRestart reload it.
    */
   private boolean playlistExpandable;

   /**
    * URI for which the remote metadata query is skipped in onPrepareDialog. Declared volatile so a
    * write from another thread is visible to hasNewHtml on the main thread; it is saved and
    * restored with the instance state.
    */
   volatile String lastBadUri;
   private View trackInfoView;
   /**
    * Item whose info the progress dialog is fetching; non-null from the context-menu choice until
    * the fetch ends or is cancelled. A non-null value is saved as a parcelable, and onCreate then
    * counts track info as pending.
    */
   AudioItem trackInfoItem;
   /**
    * The running fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Text shown by the track info dialog. fillTrackInfo writes these, onPrepareDialog reads them,
    * and all six are saved and restored with the instance state; an empty or null field hides its
    * section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical offset of the info dialog's scroll view: captured in onSaveInstanceState while the
    * dialog is showing, reset to 0 for a new track, and reapplied in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
    * fills the dialog's views only while it is set.
    */
   boolean showingTrackInfo;

   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Each flag gates one context-menu entry, both when the menu is built and again when the entry
    * is chosen.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Controls the share action of the options menu rather than the context menu.
    */
   private boolean shareOptionEnabled = true;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retaining;
   /**
    * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
    * the instance state.
    */
   private boolean needRefreshAction;
   /**
    * A spinner request made before the options menu existed. showRefreshSpinner sets it while
    * refreshItem is still null, and onCreateOptionsMenu replays the request once the item is
    * found.
    */
   private boolean progressPending;
   /**
    * Refresh menu item whose action view is expanded as the spinner; null before the menu is built
    * or when the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * Visibility the next blink tick applies to the current time view; flipped on every tick.
    */
   private boolean blinkVisible = false;

   /**
    * Last text given to setTrackTitle, kept even when the view is missing. It survives recreation
    * through the instance state and is compared with the no_track string to decide whether a real
    * title is already showing.
    */
   private String statusText;
   /**
    * Track and request code of a sound-setting request in progress, -1 when none. They carry the
    * request across the system settings screen and the permission dialog and are reset once the
    * request ends either way.
    */
   private int pendingTrackIndex = -1;
   private int pendingPermissionRequest = -1;

   private int toolbarColor;
   /**
    * Passed to AppInfo.getLabel when share text falls back to the app label.
    */
   int themeId = -1;
   /**
    * Tints for the mode indicators (inactive) and transport controls (active); applyToolbarColors
    * overwrites both, first from onCreate and again when the toolbar swatch is ready.
    */
   private int inactiveIconColor = -536870913;
   private int activeIconColor = -536870913;

   /**
    * Default display rotation recorded in onCreate; stays -1 when no display was returned.
    */
   private int displayRotation = -1;
   /**
    * Track named by the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
    * onServiceConnected and refreshList first finds both a playlist and the service starts it once
    * and resets it.
    */
   private int autoPlayTrack = -1;

   /**
    * Created without a looper argument on the thread that constructs the activity, so runnables
    * posted here from fetch callbacks run on that thread.
    */
   private final Handler handler = new Handler();

   /**
    * Links the activity to AudioService. On connect it decides which playlist both sides use, runs
    * any pending autoplay and redraws the controls; disconnect only clears serviceBound.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder is taken to be a ServiceBinder, which holds only for a service in this
         // process; get() on its service reference may give null, which the checks below allow
         // for.
         audioService = (AudioService)((ServiceBinder)binder).service.get();
         serviceBound = true;
         // Runs before the playlists are reconciled, so the controls first show whatever the
         // service was already doing.
         updatePlaybackUi();

         // Reopening while the service is paused on this playlist resumes the blinking time
         // display.
         if (audioService != null && isServicePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            startBlinking();

         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A non-empty service list that matches this playlist replaces the activity's own, so
            // the running position is kept; a non-empty list that does not match is left alone and
            // this playlist is not pushed. An empty or missing service list receives this
            // playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // The intent's track takes precedence over the generic track-0 autoplay; both flags
            // are cleared so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0)
            {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // The indicators are drawn from the saved modes, which getShuffleMode and getRepeatMode
         // prefer over the playlist's fields.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Links to AudioCacheService. On connect the file named audio_cache.dat is merged before the
    * one named after this activity is opened; disconnect clears the flag and cacheListener but
    * keeps the cacheService reference.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
         cacheBound = true;
         cacheService.mergeCache("audio_cache.dat");
         cacheService.openCache("Audio325048_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheListener = null;
      }
   };

   // Toggles the current time display on and off while playback is paused
   private Blinker blinker = new Blinker(new Runnable()
   {
      // One blink step per call; because blinkVisible flips each time, consecutive ticks alternate
      // between visible and invisible.
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Refreshes the seek bar and time label once and reposts itself 1000 ms later while the service
    * is playing, so updates end by themselves after a pause or stop; updatePlaybackUi posts the
    * first run.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               // A position of -1 means the service has none, and the label then shows 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio325048.this.progressUpdater, 1000L);
            }
         }
      }
   };

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
      if (position < 0)
         return;

      playTrackAt(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
    * notification, 3 alarm, 4 share) and the item id is the row's playlist position, both decoded
    * in onContextItemSelected; an invalid position leaves the menu empty.
    */
   @Override
   public final void onTrackMenuCreate(ContextMenu menu, int position)
   {
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);

      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         // Track info is offered only when the row has an item; a null item gets the generic
         // header instead.
         menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only on devices with telephony, the same test setAsSound applies
      // again.
      if (ringtoneMenuEnabled && hasTelephony())
         menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
         menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
         menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
         menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
   }

   /**
    * Builds share text for one item. The title is followed by a parenthesised list of the
    * non-empty album, artist and year, and then the URL when hasUrl is true. For title "Song",
    * album "Live", no artist and year "1999" the text is "Song (Live, 1999)"; with no title the
    * URI alone is used. The result always goes through the listening_to format string, even when
    * empty.
    */
   private String buildTrackDescription(AudioItem item)
   {
      String desc = "";

      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            desc = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear)
            {
               desc += " (";

               if (hasAlbum)
               {
                  desc += album;

                  if (hasArtist)
                     desc += ", " + artist;

                  if (hasYear)
                     desc += ", " + year;
               }
               else if (hasArtist)
               {
                  desc += artist;

                  if (hasYear)
                     desc += ", " + year;
               }
               else if (hasYear)
               {
                  desc += year;
               }

               desc += ")";
            }

            if (item.hasUrl())
            {
               // The URL is separated by a space only when text precedes it.
               if (desc.length() > 0)
                  desc += " ";

               desc += item.uri;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
         {
            desc = item.uri;
         }
      }

      return getString(R.string.listening_to, desc);
   }

   /**
    * Second step of setting a sound, after WRITE_SETTINGS. The request code (1 ringtone, 2
    * notification, 3 alarm) doubles as the storage permission request code, so
    * onRequestPermissionsResult can finish the job from pendingTrackIndex.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex)
   {
      // Stored first so the dialog listener and onRequestPermissionsResult can finish the request
      // after this method returns.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;

      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When Android suggests an explanation, a confirm dialog asks first and only OK requests
         // the permission; otherwise the request goes out at once. Either way the sound is set
         // later in onRequestPermissionsResult.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           // Reads the field rather than requestCode because this listener runs
                           // after the enclosing method has returned.
                           ActivityCompat.requestPermissions(Audio325048.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                           break;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingPermissionRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }

         // The pending fields stay set for the permission callback.
         return;
      }

      // Permission already granted: the sound is set now and the request ends.
      switch (requestCode)
      {
         case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillisecs is
    * 86400000 (24 hours) from onCreate and onRestart and 0 when track info is shown or pending;
    * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.action.LOAD",
         null,
         this,
         Audio325048_PlaylistManager.class
      );

      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME", "Audio325048_playlist.json");
      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   /**
    * Fills the info fields from a fetch result. With info, the title gains two line breaks and the
    * summary when the summary is non-empty, and the Shoutcast text gets five lines: status,
    * current and unique listeners, peak, maximum and bitrate. Without info only the title is set.
    * Artist, album and year are always cleared, so the dialog hides those sections.
    */
   private void fillTrackInfo(AudioItem item, TrackInfo info)
   {
      String shoutcast;

      // Compared by reference, so only the instance returned by TrackInfo.empty(), or null, counts
      // as no info.
      if (info != null && info != TrackInfo.empty())
      {
         String nl = System.getProperty("line.separator");

         trackInfoTitle = info.getSummary().length() > 0 ? item.title + nl + nl + info.getSummary() : item.title;

         shoutcast = new StringBuilder()
            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
            .append(nl)
            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
            .append(nl)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
            .append(nl)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
            .append(nl)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
            .toString();
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * The helpers' first step, as in showTrackInfo: the fetch is marked finished, and the fields are
    * blanked so nothing from an earlier track remains.
    */
   void clearTrackInfo()
   {
      trackInfoTask = null;
      trackInfoItem = null;
      trackInfoTitle = "";
      trackInfoAlbum = "";
      trackInfoArtist = "";
      trackInfoYear = "";
      trackInfoShoutcast = "";
      trackInfoDescription = "";
   }

   /**
    * Nothing to do before showDialog(2): onPrepareDialog fills the dialog's views from the fields.
    */
   void refreshTrackInfoViews()
   {
   }

   /**
    * A new info dialog starts at the top, as in showTrackInfo.
    */
   void prepareTrackInfoDialog()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Receives a fetch result, possibly off the main thread. The task and item are cleared at once
    * so the fetch counts as finished, and the dialog work is posted to the handler so it runs on
    * the thread that built the activity.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo info)
   {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is dropped before the info dialog takes its place, and the
               // scroll offset restarts at the top for the new track.
               removeDialog(3);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // The first showDialog(2) goes through onCreateDialog; every call then runs
               // onPrepareDialog, which copies the fields just filled into the views.
               showDialog(2);
               hasNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sequential shows the standard icon with the inactive tint, shuffle keeps the current icon
    * with the active tint, and any other mode falls back to the inactive look.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (indicator_shuffle == null)
         return;

      int color;

      switch (shuffleMode)
      {
         case SEQUENTIAL:
            indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = inactiveIconColor;
            break;
         case SHUFFLE:
            color = activeIconColor;
            break;
         default:
            indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator_shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
      }

      indicator_shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
    * button, saves the mode under PLAYLIST_MODE and shows the toast when one is given; a null or
    * empty toastMsg, as from the options menu, stays silent.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;

         // Switching to SHUFFLE reorders the list at once; switching back only changes the mode
         // field.
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist servicePlaylist;

      if (audioService != null)
         servicePlaylist = audioService.getPlaylist();
      else
         servicePlaylist = null;

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         // The service's list is shuffled separately only when it holds other tracks; shuffling
         // the shared instance here would reorder it a second time.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            servicePlaylist.shuffle();
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes before returning, so the next getShuffleMode call reads the new value.
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0)
         showToast(toastMsg);
   }

   /**
    * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
    * active tint, and ALL_TRACKS the plain icon with the active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
   {
      ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);

      if (indicator_repeat == null)
         return;

      int color;

      switch (repeatMode)
      {
         case OFF:
            indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = inactiveIconColor;
            break;
         case ONE_TRACK:
            indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = activeIconColor;
            break;
         case ALL_TRACKS:
            indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator_repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            color = activeIconColor;
            break;
         default:
            indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            indicator_repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            return;
      }

      indicator_repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Applies a repeat mode to the service first and then to the activity's playlist, which may be
    * the same object; the mode is then drawn and saved under REPEAT_MODE for getRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (playlist != null)
         playlist.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0)
         showToast(toastMsg);
   }

   /**
    * Both buttons share one click listener, so callers switch on the button id; dismissing by back
    * or an outside touch calls cancelListener instead.
    */
   private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(msg)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
      .create()
      .show();
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Playing counts only when the service holds this playlist, so playback of another list
      // shows the play button here; exactly one of play and pause is visible afterwards.
      playing = playing && isServicePlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * False without a bound cache service or for an empty URI; the cached file's path is looked up
    * by the URI through the cache service before the file check.
    */
   private boolean cachedFileExists(String uri)
   {
      return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
   }

   /**
    * False for a null URL or for the URL recorded in lastBadUri, which survives restarts under
    * the "LastBad7Html" key.
    */
   private boolean hasNewHtml(String url)
   {
      return url != null && !url.equals(lastBadUri);
   }

   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      // First step of setting a sound on API 23 and up: asks before opening the system
      // write-settings screen for this package. The screen returns to onActivityResult with
      // request code 50, which continues with setSoundWithPermission; cancel or back abandons the
      // request.
      pendingPermissionRequest = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.welbenex.lagudolananjawaterlengkapterbaruterbaik"));
                     startActivityForResult(intent, 50);
                     break;

                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   // Hands the new playlist to the audio service, keeping the track it is currently on
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Nothing happens without a service or a new list. A service that has no list yet simply
      // receives newPlaylist.
      if (audioService != null && newPlaylist != null)
      {
         Playlist current = audioService.getPlaylist();

         if (current != null)
         {
            Playlist.prepareMerge();

            // When the service's list is not this playlist by isSame, newPlaylist must match it by
            // isSameAs or the service keeps its list; on a match the playing track's position is
            // carried over.
            if (!current.isSame(playlist))
            {
               if (!current.isSameAs(newPlaylist))
                  return;

               int index = current.getCurrentIndex();

               // The old index is kept when it still points at the item the service is on.
               // Otherwise the service's current item is looked up in newPlaylist, first as an
               // item and then by URI; for example, an old index of -1 with the playing item found
               // at index 5 of newPlaylist yields 5.
               if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();

                  if (item != null)
                  {
                     index = newPlaylist.indexOf(item);

                     if (index == -1)
                        index = newPlaylist.indexOfUri(item.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // An index of -1 or one past the end leaves newPlaylist's own current index in
               // place.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // Copies the service's player state so the new list shows the same state.
            newPlaylist.playerState = audioService.getPlayerState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * One Toast is created lazily and reused, so a new message replaces the text of the one on
    * screen instead of queueing another.
    */
   private Toast toast = null;

   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Derives the control tints. A swatchColor of -1 means none was given, so the contrast color of
    * the toolbar theme is used, and without a toolbar theme activeIconColor keeps its previous
    * value. The inactive tint blends the toolbar theme with the active tint, or equals it when
    * there is no theme. Transport buttons, title and times get the active tint, the two mode
    * indicators the inactive one until updateModeIndicators redraws them.
    */
   private void applyToolbarColors(int swatchColor)
   {
      if (swatchColor == -1)
      {
         int resid = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

         if (resid != 0)
         {
            swatchColor = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, resid));
            activeIconColor = swatchColor;
         }
      }
      else
      {
         activeIconColor = swatchColor;
      }

      inactiveIconColor = activeIconColor;

      int resid = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);

      if (resid != 0)
         inactiveIconColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, resid), activeIconColor);

      ImageView play = (ImageView)findViewById(R.id.play);

      if (play != null)
         play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      ImageView pause = (ImageView)findViewById(R.id.pause);

      if (pause != null)
         pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      TextView title = (TextView)findViewById(R.id.track_title);

      if (title != null)
         title.setTextColor(activeIconColor);

      TextView time = (TextView)findViewById(R.id.time_current);

      if (time != null)
         time.setTextColor(activeIconColor);

      ImageView prev = (ImageView)findViewById(R.id.prev);

      if (prev != null)
         prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      ImageView next = (ImageView)findViewById(R.id.next);

      if (next != null)
         next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

      ImageView indicator_shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

      if (indicator_shuffle != null)
         indicator_shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

      ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);

      if (indicator_repeat != null)
         indicator_repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

      TextView totalTime = (TextView)findViewById(R.id.time_total);

      if (totalTime != null)
         totalTime.setTextColor(activeIconColor);
   }

   /**
    * Sends one track to SetRingtoneService as the given RingtoneManager type. Checks run in order,
    * each failure ending in a long toast: external storage mounted, a playlist, a valid index with
    * an item, not a live stream, and for ringtones a device with telephony. The service's outcome
    * comes back as the RINGTONE_SET or ERROR broadcast.
    */
   private void setAsSound(int indexInPlaylist, int ringtoneType)
   {
      if (!isExternalStorageMounted())
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG
                       ).show();
         return;
      }

      if (playlist != null)
      {
         AudioItem item = null;

         if (playlist.isValidIndex(indexInPlaylist))
            item = playlist.getItem(indexInPlaylist);

         if (item != null)
         {
            if (!item.source.isLive())
            {
               if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
               {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                  intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
               else
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                              Toast.LENGTH_LONG
                             ).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text)
   {
      // The view is looked up once and cached; onStop does not clear this field.
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   private void playTrackAt(int index)
   {
      // The index becomes current on the playlist even when no playback starts below.
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      // Playback needs an adapter item at the index and a service; the service then receives this
      // playlist and a play intent carrying the index.
      if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", index);
         startService(intent);

         // Forces the next setTrackTitle to look the title view up again.
         trackTitleView = null;

         // Without a connection the same intent is used to bind; onServiceConnected then redraws
         // the controls, which is why the early return skips updatePlaybackUi.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         updatePlaybackUi();
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to display names for toasts; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int ringtoneType)
   {
      int resid;

      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            resid = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resid = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            resid = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }

      return getString(resid);
   }

   private void setTrackTitle(String text)
   {
      // statusText is updated even when the view cannot be found, so the text is kept until the
      // view exists.
      statusText = text;

      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   private void expandPlaylist()
   {
      // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
      // it to the JSON file. A playlist carrying the name, the saved modes and this class name as
      // id is built first and stored as the manager's last playlist. The spinner runs until
      // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
      Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio325048_PlaylistManager.class
      );

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio325048/playlist_2";
      expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();
      Audio325048_PlaylistManager.setLastPlaylist(expander.build());

      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325048_track_files);
      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325048_track_titles);
      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325048_track_descriptions);
      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325048_track_types);
      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME", "Audio325048_playlist.json");
      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshSpinner();
   }

   private void refreshList()
   {
      // Creates the adapter on the first call and swaps its list afterwards, scrolls to the saved
      // position and runs any pending autoplay; without a service or playlist the autoplay
      // requests wait for onServiceConnected.
      if (this.recyclerView == null)
         return;

      if (this.recyclerView.getAdapter() == null)
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325048));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      restoreListPosition();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Start playback if the service is preparing, or paused on another playlist.

            if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist)
               playTrackAt(autoPlayTrack);

            // The intent's track is consumed even when the service was playing and nothing
            // started.
            autoPlayTrack = -1;
         }
         else
         {
            // Without any autoplay request the method ends here and leaves autoPlayPending
            // untouched.
            if (!autoPlayPending)
               return;

            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist)
               playTrackAt(0);
         }

         autoPlayPending = false;
      }
   }

   private SharedPreferences getPrefs()
   {
      // Preferences file for the shuffle and repeat modes under a fixed name; the list position
      // uses this activity's getPreferences instead.
      return getSharedPreferences("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioActivity", MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      // The saved mode comes first. Because loadSavedRepeatMode defaults to OFF, the playlist,
      // service and OFF fallbacks apply only when getPrefs returns null.
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

      if (repeatMode == null)
      {
         if (playlist != null)
            repeatMode = playlist.repeatMode;
         else if (audioService != null)
            repeatMode = audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      // Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, wins whenever
      // preferences exist.
      Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

      if (shuffleMode == null)
      {
         if (playlist != null)
            shuffleMode = playlist.shuffleMode;
         else if (audioService != null)
            shuffleMode = audioService.getShuffleMode();
         else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; the
      // same holds for the shuffle mode below.
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   private void restoreListPosition()
   {
      // Restore last position in the list

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         // Reads the row saved by saveListPosition, or the top when none was saved.
         int lastIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
            layoutManager.scrollToPosition(lastIndex);
      }
   }

   private void saveListPosition()
   {
      // Save last position in the list

      if (layoutManager != null)
      {
         // Saves the first fully visible row, 0 when none is fully visible, and with a playlist
         // also its player state and current index. Called from onPause and before a refresh.
         int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstVisiblePosition == RecyclerView.NO_POSITION)
            firstVisiblePosition = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", firstVisiblePosition);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void resetProgress()
   {
      // Looks the seek bar up again when onStop has cleared the field.
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
         seekBar.setProgress(0);

      setCurrentTimeText("0:00");
   }

   private boolean isServicePlaylist()
   {
      // Whether the service is playing this playlist, judged by isSameAs. Commands, progress
      // updates and state broadcasts are acted on only while this holds.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // Below API 23 there is no runtime grant for writing settings, so it counts as allowed.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Any phone type other than NONE counts, and a null TelephonyManager is also treated as
      // telephony present.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void startBlinking()
   {
      if (blinker != null)
         blinker.start();
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private void showRefreshSpinner()
   {
      boolean pending;

      // Expands the refresh item's action view as a spinner; before the menu exists the request is
      // remembered in progressPending for onCreateOptionsMenu.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      }
      else
      {
         pending = true;
      }

      progressPending = pending;
   }

   private void hideRefreshSpinner()
   {
      // Collapses the spinner and drops any remembered request.
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

      progressPending = false;
   }

   private void updatePlaybackUi()
   {
      // Brings the seek bar, times, title and play/pause buttons in line with the service. The
      // seek bar is looked up on every call because onStop clears the field; without it nothing is
      // updated.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar == null)
         return;

      // With no service, or a service on another list, the controls go to a disabled empty state
      // and the rows are redrawn.
      if (audioService == null || !isServicePlaylist())
      {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinking();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

         if (adapter != null)
            adapter.notifyDataSetChanged();

         return;
      }

      seekBar.setEnabled(true);

      if (audioService.hasTrack())
      {
         // The bar's range is the track duration, so progress values share units with getPosition.
         seekBar.setMax(audioService.getDuration());

         // The now-playing text replaces only a missing or no_track title, so an error message set
         // by a broadcast stays.
         if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

         int position = audioService.getPosition();
         String time;

         if (position != -1)
         {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
         }
         else
         {
            seekBar.setProgress(0);
            time = "0:00";
         }

         setCurrentTimeText(time);

         int duration = audioService.getDuration();
         // A duration of -1 means unknown and shows 0:00.
         setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

         // Starts the once-per-second progressUpdater while playing.
         if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
      }
      else
      {
         seekBar.setProgress(0);
      }

      // Manage the seek bar.

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
         {
            // Only user drags seek; the service is asked to seek only while it holds this
            // playlist, though the label follows the drag either way. The listener is replaced on
            // every updatePlaybackUi call.
            if (fromUser && audioService != null)
            {
               if (isServicePlaylist())
                  audioService.seekTo(progress);

               setCurrentTimeText(TimeFormatter.format(progress));
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar bar)
         {
         }

         @Override
         public void onStopTrackingTouch(SeekBar bar)
         {
         }
      });

      updatePlayPauseButtons(audioService.isPlaying());
   }

   private void savePlaylist()
   {
      // Stores the current playlist as the manager's last playlist and asks the manager to write
      // it to the JSON file; the PLAYLIST_SAVED reply needs no handling.
      Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.action.SAVE",
         null,
         this,
         Audio325048_PlaylistManager.class
      );

      intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME",
         "Audio325048_playlist.json"
      );

      Audio325048_PlaylistManager.setLastPlaylist(playlist);

      startService(intent);
   }

   private void updateModeIndicators()
   {
      // Redraws both mode buttons from the saved modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void stopBlinking()
   {
      // Ends blinking with the time visible so it never stays hidden; does nothing before the time
      // view has been looked up.
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio325048_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Class names of possible parent activities, read from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Return from the write-settings screen. If writing is now allowed, the stored request moves
      // on to the storage permission step; otherwise it is dropped.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
               setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
         }
         else
         {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play, pause and stop need a connected service and do nothing without one.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null)
         return;

      final int id = v.getId();

      if (id == R.id.play)
      {
         // Play hands this playlist to the service and starts its current track, or track 0
         // without a playlist.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent audioIntent = new Intent(audioService.getPlayAction(),
               null,
               this,
               audioService.getClass()
            );

            audioIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            audioIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
            startService(audioIntent);

            getEventName();
            getActivityTitleForAnalytics();
         }

         return;
      }

      if (id == R.id.pause)
      {
         if (audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

         return;
      }

      if (id == R.id.stop)
      {
         if (audioService != null)
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

         return;
      }

      if (id == R.id.prev)
      {
         // Previous and next go to the service when it plays this list; otherwise only this list's
         // cursor moves and the rows are redrawn, without starting playback.
         if (isServicePlaylist())
         {
            startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         return;
      }

      if (id == R.id.next)
      {
         if (isServicePlaylist())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         return;
      }

      if (id == R.id.indicator_shuffle)
      {
         // Toggles between SEQUENTIAL and SHUFFLE, each with a toast.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

         return;
      }

      if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode repeatMode = getRepeatMode();

         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast; the cycle
         // starts from the saved mode.
         switch (repeatMode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The group id selects the action and the item id is the playlist position; unknown groups
      // fall through to the superclass.
      final int id = item.getItemId();

      // Item ids are the playlist positions set in onTrackMenuCreate; -1 goes to the superclass.
      if (id != -1)
      {
         final int groupId = item.getGroupId();

         switch (groupId)
         {
            case 6:
               // Track info
               if (playlist != null)
               {
                  AudioItem currentItem = playlist.getItem(id);

                  if (currentItem != null)
                  {
                     trackInfoItem = currentItem;
                     // Only records the item; showing dialog 3 runs onPrepareDialog, which starts
                     // the fetch.
                     showDialog(3);
                  }
               }

               return true;
            case 1:
               if (ringtoneMenuEnabled)
               {
                  // Setting a sound needs write-settings access first and storage permission
                  // second; codes 1, 2 and 3 name the sound type through both steps.
                  if (canWriteSettings())
                     setSoundWithPermission(1, id);
                  else
                     requestWriteSettingsPermission(1, id);
               }

               return true;
            case 2:
               if (notificationMenuEnabled)
               {
                  if (canWriteSettings())
                     setSoundWithPermission(2, id);
                  else
                     requestWriteSettingsPermission(2, id);
               }

               return true;
            case 3:
               if (alarmMenuEnabled)
               {
                  if (canWriteSettings())
                     setSoundWithPermission(3, id);
                  else
                     requestWriteSettingsPermission(3, id);
               }

               return true;
            case 4:
               if (shareMenuEnabled)
               {
                  Intent intent = null;

                  if (playlist != null)
                  {
                     AudioItem currentItem = playlist.getItem(id);

                     if (currentItem != null)
                     {
                        String shareText = buildTrackDescription(currentItem);

                        if (shareText.length() == 0)
                           shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null)
                     startActivity(intent);
               }

               return true;
            case 11:
               // Download and play when cached
               if (playlist != null)
               {
                  // Download-then-play applies only to a cacheable, non-live item.
                  AudioItem currentItem = playlist.getItem(id);

                  if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive())
                  {
                     int requestCode = RequestCodes.next();

                     Playlist pl = playlist;
                     String title = currentItem.title;

                     // The play intent targets AudioService directly and carries the row index,
                     // the playlist id, the manager's action prefix, the title when non-empty and
                     // a PendingIntent that reloads the playlist file; each PendingIntent gets its
                     // own code from RequestCodes.next().
                     Intent playIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                     );

                     playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", id);
                     playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);

                     if (pl != null)
                        playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_ID", pl.id);

                     playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_MANAGER_PREFIX", Audio325048_PlaylistManager.getActionPrefix());

                     if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TITLE", title);

                     Intent playlistLoadIntent = Audio325048_PlaylistManager.createLoadIntent(this, "Audio325048_playlist.json");
                     playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                     PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                     if (pendingPlayIntent != null)
                     {
                        if (cacheService != null)
                        {
                           // With the cache service bound, the download starts directly and
                           // carries the pending play intent.
                           cacheService.startDownload(currentItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                           // The cache service is not bound, so start it with an intent that
                           // carries the pending play request.

                           Intent queueIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class
                           );

                           queueIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", currentItem.uri);
                           queueIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", true);
                           queueIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                           startService(queueIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }

               return true;
            case 12:
               // Download
               if (playlist != null)
               {
                  AudioItem currentItem = playlist.getItem(id);

                  if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive())
                  {
                     // A plain download goes through the bound cache service when present,
                     // otherwise through a DOWNLOAD intent with autoplay off.
                     if (cacheService == null)
                     {
                        Intent queueIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class
                        );

                        queueIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", currentItem.uri);
                        queueIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", false);
                        startService(queueIntent);
                     }
                     else
                     {
                        cacheService.download(currentItem.uri);
                     }
                  }
               }

               return true;
            // Cancelling needs the bound cache service; without it this choice does nothing.
            case 13:
               // Cancel download
               if (playlist != null && cacheService != null)
               {
                  AudioItem currentItem = playlist.getItem(id);

                  if (currentItem != null)
                     cacheService.cancelDownload(currentItem.uri);
               }

               return true;
            // Both groups play the chosen row.
            case 14:
            case 15:
               playTrackAt(id);

               getEventName();
               getActivityTitleForAnalytics();
               return true;
            case 16:
               // Pause and stop act only when the row is the current track of the list the service
               // is playing.
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }

               return true;
            case 17:
               if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
               {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }

               return true;
            case 18:
               // Rewind
               if (audioService != null && playlist != null)
               {
                  // For the service's current track both the player and the cached position go to
                  // 0; for another row only the cached position is reset, which needs the cache
                  // service. Rows are redrawn only if something was repositioned.
                  boolean repositioned = false;

                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (cacheService != null)
                        cacheService.setPosition(playlist.getUri(id), 0);

                     repositioned = true;
                  }
                  else if (cacheService != null)
                  {
                     cacheService.setPosition(playlist.getUri(id), 0);
                     repositioned = true;
                  }

                  if (repositioned)
                  {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }

               return true;
            case 19:
               // Delete cached audio
               if (playlist != null)
               {
                  AudioItem currentItem = playlist.getItem(id);

                  if (currentItem != null)
                  {
                     // Delete goes through the bound cache service, or a DELETE intent when it is
                     // not bound.
                     if (cacheService == null)
                     {
                        Intent deleteIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DELETE",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class
                        );

                        deleteIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", currentItem.uri);
                        startService(deleteIntent);
                     }
                     else
                     {
                        cacheService.deleteDownload(currentItem.uri);
                     }
                  }
               }

               return true;
            default:
               return super.onContextItemSelected(item);
         }
      }

      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio325048_activity_title);

      // The controls stub is inflated before any control is looked up, since the buttons live in
      // the inflated layout.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated controls keep the id from their layout file.
         stub.setInflatedId(View.NO_ID);

         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);

      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (indicator_shuffle != null)
         indicator_shuffle.setOnClickListener(this);

      ImageButton indicator_repeat = (ImageButton)findViewById(R.id.indicator_repeat);

      if (indicator_repeat != null)
         indicator_repeat.setOnClickListener(this);

      // The layout must contain the recycler view; a missing one throws on the next line.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);

      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(layoutManager);

      // -1 marks the theme as not yet read.
      if (themeId == -1)
         themeId = AppInfo.getDefaultTheme(this);

      // True while track info is shown or being fetched
      boolean trackInfoPending;

      if (savedInstanceState != null)
      {
         // A restored info dialog, or an item still being fetched, marks track info as pending.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadUri = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

         if (trackInfoItem != null)
            trackInfoPending = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");

         // A restored title is shown at once rather than waiting for the service.
         if (statusText != null)
            setTrackTitle(statusText);

         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // Read once per creation; onServiceConnected or refreshList starts this track.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is not already loading, the playlist is either requested from it
      // (expandable lists) or built here from resources; while it is loading, the activity waits
      // for its broadcast.
      if (!Audio325048_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio325048_track_types,
            R.array.Audio325048_track_files
         );

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86400000 ms is 24 hours; with track info shown or pending the maximum age is 0.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else
         {
            // A fixed list is built synchronously from the four resource arrays with the saved
            // modes and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio325048/playlist_2";

            Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
               R.array.Audio325048_track_files,
               R.array.Audio325048_track_titles,
               R.array.Audio325048_track_descriptions,
               R.array.Audio325048_track_types
            );

            resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.playlistId = getClass().getName();
            playlist = resourceExpander.build();

            refreshList();
         }
      }
      else
      {
         // A fresh start during loading recomputes the flags; a restored one keeps the saved
         // values.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio325048_track_types,
               R.array.Audio325048_track_files
            );
         }

         // Reattaches the spinner to an expansion the manager is still running.
         if (Audio325048_PlaylistManager.isExpanding(this))
            showRefreshSpinner();
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
         displayRotation = display.getRotation();

      // Theme-derived tints until onToolbarSwatchReady supplies a swatch.
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      // Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
      // onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress dialog
      // shown during a fetch. Each is created once and reused until removeDialog.
      switch (id)
      {
         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface di, int which)
                  {
                     // Both OK and cancel end the showing state, so the fields are no longer
                     // pushed into the views.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface di)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface di)
               {
                  // Cancelling stops the fetch and removes the dialog so the next request builds a
                  // fresh one; with no task running the dialog just closes.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Share, when enabled, is always shown as an action with the share icon; refresh stays only
      // when needRefreshAction is set and picks up a spinner requested earlier.
      if (shareOptionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);

         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);

         if (progressPending)
            showRefreshSpinner();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // Cancels any running fetch and drops the item and service references before the superclass
      // tears down.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;

      // The repeat items need a playlist and report unhandled without one; the shuffle items act
      // and still report unhandled, so the superclass also receives them.
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved before the playlist is rebuilt.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.share:
         {
            // Share text prefers the service's now-playing text plus the current item's URL, then
            // a description of this playlist's current item, then the app label.
            String shareText = "";

            if (audioService != null && audioService.hasTrack())
            {
               String nowPlaying = audioService.getNowPlayingText();

               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                  shareText = getString(R.string.listening_to, nowPlaying);

               AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null && currentItem.hasUrl())
               {
                  if (shareText.length() > 0)
                     shareText = shareText + " ";

                  shareText = shareText + currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               shareText = buildTrackDescription(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
               shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause()
   {
      // Saves the list position on every pause and ends the retaining window.
      super.onPause();
      saveListPosition();
      retaining = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Fills dialog 2 from the fields, or starts the fetch for dialog 3; since this runs on every
      // showDialog, each show of dialog 3 starts a new fetch.
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         // Each section is shown with its heading and line only when its text is non-empty; a
         // missing title shows track_has_no_title.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText != null)
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);

               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);

               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);

               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);

               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);

               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);

               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);

               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);

               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);

               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);

               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);

               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);

               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);

               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);

               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);

               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);

               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);

               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);

               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     // Posted so the scroll happens after layout; only a dialog with a description
                     // restores its scroll offset.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);

               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);

               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Live streams query remote metadata, assets are read from the app's assets, and anything
         // else goes to HtmlFetchTask; results return through the callback objects.
         AudioItem item = this.trackInfoItem;

         if (item != null)
         {
            if (item.source.isLive())
            {
               // A live stream whose URL is recorded in lastBadUri skips the Shoutcast query and
               // shows empty info at once.
               if (hasNewHtml(item.uri))
               {
                  Audio325048RemoteListener callback = new Audio325048RemoteListener(this, item);
                  RemoteMetadataTask task = new RemoteMetadataTask(callback);
                  trackInfoTask = task;
                  task.execute(new String[] {item.uri});
                  return;
               }

               showTrackInfo(item, TrackInfo.empty());
               return;
            }

            Audio325048InfoCallback callback = new Audio325048InfoCallback(this, item);

            if (item.isAsset())
            {
               AssetLoadTask assetTask = new AssetLoadTask(callback);
               trackInfoTask = assetTask;

               try
               {
                  String fileName = item.uri;
                  String folderPath = playlist.audioFolder;
                  // Assets are opened at audioFolder/uri, or at uri alone when the folder is null
                  // or empty; folder "audio" and file "a.mp3" give "audio/a.mp3".
                  String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  // A missing asset clears the pending fetch and posts Audio325048ShowInfoRunnable
                  // for the item instead.
                  e.printStackTrace();
                  trackInfoTask = null;
                  this.trackInfoItem = null;

                  if (handler != null)
                     handler.post(new Audio325048ShowInfoRunnable(this, item));

                  return;
               }
            }

            HtmlFetchTask remoteTask = new HtmlFetchTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {item.uri});
            return;
         }

         // No item to fetch for, so an error runnable is posted.
         if (handler != null)
            handler.post(new Audio325048ErrorRunnable(this));
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the radio items matching the saved shuffle and repeat modes each time the menu
      // opens.
      MenuItem item = menu.findItem(R.id.shuffle_mode);

      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();

         if (subMenu != null)
         {
            MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

      if (repeatItem != null)
      {
         SubMenu subMenu = repeatItem.getSubMenu();

         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int resid = R.id.repeat_mode_off;

            switch (repeatMode)
            {
               case ONE_TRACK:
                  resid = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resid = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem modeItem = subMenu.findItem(resid);

            if (modeItem != null)
               modeItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Codes 1, 2 and 3 are the storage requests from setSoundWithPermission. With the permission
      // granted the stored track is set; the pending request is cleared for every code, granted or
      // not.
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed on return: an EXPANDED status expands again from
      // resources, a SAVED status reloads the file with a 24-hour maximum age, and other statuses
      // do nothing.
      if (playlistExpandable)
      {
         AdManager.resume();
         PlaylistStatus status = Audio325048_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // Saves dialog and playlist state for onCreate. The scroll offset is stored only while the
      // info dialog is showing; otherwise onCreate reads 0.
      super.onSaveInstanceState(outState);

      if (this.trackInfoItem != null)
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

      outState.putString("LastBad7Html", lastBadUri);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      // Binds the audio service and registers the three local receivers; onStop undoes each, so
      // they are active only while the activity is started.
      super.onStart();

      playbackSource = PodcastPreferences.getPlayerType(this);

      // Skipped while a bind is already pending or done, such as one started by playTrackAt.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;

         Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.START",
            null,
            this,
            AudioService.class
         );

         intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }

      // Shows the reset state until the service connects, or the current state when already bound.
      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // Saves an expandable playlist unless the manager is already saving one.
      if (playlistExpandable && !Audio325048_PlaylistManager.isSaving(this))
         savePlaylist();

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Also covers a bind that has not connected yet; both flags reset so onStart binds again.
      if (serviceBound || bindRequested)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cleared so updatePlaybackUi and setTrackTitle look the views up afresh.
      trackTitleView = null;
      seekBar = null;
      hideRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // A swatch of -1 leaves the controls' background as is; the text color becomes the active
      // tint, with -1 again meaning the theme's contrast color.
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;
         LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);

         if (music_controls != null)
            music_controls.setBackgroundColor(toolbarColor);
      }

      applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!"com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Receives the playlist manager's replies. Loaded and expanded playlists are taken from
    * getLastPlaylist, given the saved modes, merged into the service and shown.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean attachToService = true;

         if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Decided against the old playlist before it is replaced: a service already playing a
            // different list keeps it, and with no service there is nothing to attach.
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
               attachToService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist lastPlaylist = Audio325048_PlaylistManager.getLastPlaylist();

            if (lastPlaylist != null)
            {
               playlist = lastPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();
               // A loaded list is saved back straight away.
               savePlaylist();

               if (attachToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updatePlaybackUi();

               // Update the activity to correspond to the player state.

               if (audioService != null && isServicePlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                  startBlinking();
            }
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved file could be used, so the list is built from resources.
            expandPlaylist();
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
               attachToService = false;

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist lastPlaylist = Audio325048_PlaylistManager.getLastPlaylist();

            // Same handling as a load except nothing is saved here, since the expand request
            // already asked the manager to save; the spinner is hidden whether or not a playlist
            // arrived.
            if (lastPlaylist != null)
            {
               playlist = lastPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateModeIndicators();

               if (attachToService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            hideRefreshSpinner();
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325048.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.STATUS");

            if (status != null)
            {
               // valueOf throws IllegalArgumentException for an unknown status name; only
               // ERROR_EXPANDING has a reaction.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Applies player broadcasts to the controls, ignoring all of them while the service holds
    * another playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isServicePlaylist())
            return;

         if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED".equals(action))
         {
            String stateValue = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.STATE");
            intent.getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);

            // The STATE extra must name a PlayerState; a missing or unknown value makes valueOf
            // throw.
            switch (AudioService.PlayerState.valueOf(stateValue))
            {
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());

                  // Preparing already shows pause and a reset bar.
                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null)
                     seekBar.setProgress(0);

                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // A stopped player clears a shown title but leaves no_track in place.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");

                  break;
               case Playing:
                  // Playing redraws everything, which also restarts the once-per-second progress
                  // updates.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }

            // Update the play indicators in the audio items

            RecyclerView.Adapter adapter = Audio325048.this.recyclerView.getAdapter();

            // Rows are redrawn after every state change so their play indicators follow the
            // player.
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED".equals(action))
         {
            if (Audio325048.this.seekBar != null)
            {
               // The bar and label jump to the position the service reports.
               int seekPosition = intent.getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.SEEK_POSITION", 0);
               Audio325048.this.seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.NOW_PLAYING_TEXT");

            // Empty text shows no_track; non-empty text is blanked while the player is stopped and
            // a title is already showing.
            if (text != null && text.length() != 0)
            {
               if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track)))
                  text = "";
            }
            else
            {
               text = getString(R.string.no_track);
            }

            setTrackTitle(text);
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE");

            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   // Brings the cache states of the playlist items in line with the files and the player
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by the creator before execute; doInBackground dereferences it without a check.
       */
      Audio325048 activity;

      @Override
      protected final Object doInBackground(Object[] objects)
      {
         Playlist list = activity.playlist;
         boolean needsRefresh = false;

         if (list != null && activity.cacheService != null)
         {
            boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
            boolean backgroundDownloads = NetworkPolicy.isDownloadAllowed();

            if (activity.audioService != null)
            {
               // With the service on this list its current item is compared against each row;
               // otherwise every row is compared with AudioItem.empty().
               boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               needsRefresh = false;

               // Cancellation is checked before each item, so a cancel from onStop ends the loop
               // between items.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);

                     if (activity.cacheService.isCached(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        // A pinned entry loses its pin when caching is not allowed or its cached
                        // file is gone.
                        if (cacheItem.pinned)
                        {
                           if (!(cacheAllowed && activity.cachedFileExists(uri)))
                           {
                              activity.cacheService.setDownloaded(uri, false);
                              needsRefresh = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                        {
                           // A finished download is pinned when caching is allowed and its file
                           // is present; otherwise its state falls back to NONE.
                           if (cacheAllowed && activity.cachedFileExists(uri))
                              activity.cacheService.setDownloaded(uri, true);
                           else
                              activity.cacheService.setStatus(uri, CacheItem.Status.NONE);

                           needsRefresh = true;
                        }

                        CacheItem.Status state = cacheItem.state;

                        // With background downloads allowed, a queued, cacheable, non-live item
                        // starts downloading.
                        if (backgroundDownloads && state == CacheItem.Status.QUEUED)
                        {
                           if (item.isCacheable() && !item.source.isLive())
                              activity.cacheService.download(item.uri);
                        }
                        else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!sameList || !isCurrent))
                        {
                           // A PLAYING or STREAMING mark on a row other than the service's current
                           // track is reset to STOPPED.
                           activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                           needsRefresh = true;
                        }
                     }

                     // The current track's state mirrors the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused; any other player state leaves it unchanged
                     // and marks no refresh.
                     if (sameList && isCurrent)
                     {
                        CacheItem.Status newState;

                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              newState = CacheItem.Status.STREAMING;
                           else
                              newState = CacheItem.Status.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;

                           newState = CacheItem.Status.PAUSED;
                        }

                        activity.cacheService.setStatus(uri, newState);
                        needsRefresh = true;
                     }
                  }
               }
            }
            else
            {
               // Without a service only the pinned and DOWNLOADED checks run, and a row counts as
               // changed only when its state is rewritten.
               int count = activity.playlist.size();
               needsRefresh = false;

               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);

                  if (item != null)
                  {
                     String uri = item.uri;

                     if (activity.cacheService.isCached(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        if (cacheItem.pinned)
                        {
                           // A valid pin is skipped before needsRefresh is set.
                           if (cacheAllowed && activity.cachedFileExists(uri))
                              continue;

                           activity.cacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                              continue;

                           if (cacheAllowed && activity.cachedFileExists(uri))
                              activity.cacheService.setDownloaded(uri, true);
                           else
                              activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                        }

                        needsRefresh = true;
                     }
                  }
               }
            }
         }

         return needsRefresh;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Redraws the rows only when the task was not cancelled and some state changed.
         Boolean needsRefresh = (Boolean)result;

         if (!isCancelled() && needsRefresh && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
