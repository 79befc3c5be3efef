/*
 * Shows an audio playlist on an Android screen and controls playback through a bound AudioService,
 * sending play, pause, stop, next and previous as service intents. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio325045_PlaylistManager, which returns it through a static shared playlist and local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts
 * into seek bar, time, title and play/pause updates, but only while the service holds this
 * screen's playlist. Shuffle and repeat modes live in app preferences and are pushed to both the
 * local playlist and the service. A context menu per track offers a track-info dialog, sharing,
 * cache downloads and setting the track as a ring tone, notification or alarm sound after
 * write-settings and storage permissions are secured. The service is bound and the receivers
 * registered in onStart, and all of this is undone in onStop.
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
 * Acts as the click listener for the transport and mode buttons and as the adapter's item and
 * context-menu listener, so taps on rows come back to onItemClick and long presses to
 * onTrackMenuCreate.
 */
public class Audio325045 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Passing this id to showDialog does more than show a spinner: onPrepareDialog starts the
	 * track-info fetch for pendingItem each time this dialog is prepared.
	 */
	private static final int DIALOG_PROGRESS = 3;

	// context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Context menu group ids. Each menu entry's item id is the track position, so
	 * onContextItemSelected reads the action from the group and the track from the item id.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_NOW = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_NOW = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;

	// preference keys
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Both keys hold an enum constant's name() as written by setShuffleMode and setRepeatMode, and
	 * are read back with valueOf.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * A Handler built with no Looper argument binds to the thread that constructs it, which for an
	 * activity is the main thread, so runnables posted here from task callbacks run on the UI
	 * thread.
	 */
	private final Handler handler;

	//flag indicating that the refresh action is needed
	private boolean refreshNeeded;

	/**
	 * Phase of the paused-time blink: each timeBlinker tick applies the current value to the time
	 * view and then flips it, so the view alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible;

	// message window
	private Toast toast;

	// refresh menu item reference
	private MenuItem refreshMenuItem;

	// references to playlist
	private boolean playlistExpandable;

	/**
	 * The list shown on this screen; it can be replaced by the service's copy on connect or by the
	 * manager's shared playlist after a load or expand, so any other reference to an older object
	 * goes stale.
	 */
	private Playlist playlist;

	// references to audio service
	private AudioService audioService;

	// broadcast manager
	private LocalBroadcastManager broadcastManager;

	// broadcast receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheSyncTask;

	// advanced cache service
	private AudioCacheService audioCacheService;

	// bound / unbound
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before onServiceConnected arrives, so onStart does not
	 * bind twice and onStop still unbinds a connection that has not arrived yet.
	 */
	private boolean bindRequested;
	private boolean cacheBound;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from the moment the info dialog is shown until OK or cancel; it is saved across
	 * recreation and gates filling the dialog in onPrepareDialog.
	 */
	boolean trackInfoShowing;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, applied by a posted scrollTo after
	 * the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * These strings carry the dialog content from the fetch to onPrepareDialog and are saved in
	 * the instance state so a recreated activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private boolean progressPending;	// flag indicating that the refresh spinner should start once the menu item is ready

	// dynamically located UI components
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;

	/**
	 * Holds the toolbar swatch color, assigned only when onToolbarSwatchReady receives a color
	 * other than -1.
	 */
	private int toolbarColor;

	private boolean autoPlayFirst;	// auto-play first track on start?
	private int autoPlayTrack;		// overrides autoPlayFirst if specified (>= 0)

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected LinearLayoutManager trackLayout;
	protected RecyclerView trackList;
	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation;

	/**
	 * Feature switches checked both when the context menu is built and again when a choice is
	 * handled; the constructor sets all of them to true.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareActionVisible;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType streamType;
	private static boolean firstRun = true;
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private AdTask pendingAd;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultTheme, and it is passed
	 * to AppInfo.getLabel for the fallback share text.
	 */
	int themeId;
	AudioItem pendingItem;	//item whose track info is being loaded
	/**
	 * URI of the last stream whose metadata request answered with code -3 or -1; isDifferentHtml
	 * compares against it to skip a repeat fetch. Being volatile, a write from any thread is seen
	 * by later reads.
	 */
	volatile String lastBadUri;

	//task loading track info while the progress dialog is displayed
	TrackInfoTask trackInfoTask;

	/**
	 * accentColor and iconColor start at the same value from the constructor and are replaced by
	 * applyThemeColors once onCreate runs.
	 */
	private int accentColor;
	private int iconColor;
	/**
	 * Remember a sound request (type 1 to 3 and the track position) across permission prompts and
	 * the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackPosition;

	/**
	 * Returns "audio_event": "Audio" lowercased followed by the suffix.
	 */
	private static String getEventName() {

		StringBuilder name = new StringBuilder();
		name.append("Audio".toLowerCase());
		name.append("_event");
		return name.toString();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio325045_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Parent activity class names come from the activity_000_classes string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Sets defaults before onCreate runs: -1 and RecyclerView.NO_POSITION (which is -1) mean
	 * "none" for the pending request, track position, theme and auto-play track, and every context
	 * menu feature starts enabled.
	 */
	public Audio325045() {
		super();
		handler = new Handler();

		//blink current time text while paused
		timeBlinkVisible = false;

		serviceBound = false;
		bindRequested = false;
		cacheBound = false;
		pendingRequestCode = -1;
		streamType = PlayerType.STREAM;
		toast = null;
		accentColor = 0xDFFFFFFF; 
		iconColor = 0xDFFFFFFF; 
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareActionVisible = true;
		autoPlayTrack = RecyclerView.NO_POSITION;
		displayRotation = -1;
		pendingTrackPosition = -1;
		themeId = -1;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, with no parentheses when none
	 * are present, then appends the URI when hasUrl is true; an untitled item falls back to its
	 * bare URI. For example title "Song", no artist, album "A" and year "1999" gives "Song (A,
	 * 1999)". The label is passed into the listening_to string, and a null item passes an empty
	 * label.
	 */
	private String formatTrackLabel(AudioItem trackItem) {
		
		//get track info for selected track
		String trackLabel = "";
		if (trackItem != null) {
			if (trackItem.title != null && trackItem.title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				trackLabel = trackItem.title;
				// A comma goes before album or year only when a part precedes it, so a lone year
				// gives "Song (1999)" and artist plus year gives "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackLabel += album;
							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else {
							if (hasYear) {
								trackLabel += year;
							}
						}
					}
					trackLabel += ")";
				}
				// With a URL the label gains a space and the URI, for example "Song (A) " followed
				// by the item's uri.
				if (trackItem.hasUrl()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += trackItem.uri;
				}
			} else if (trackItem.uri != null && trackItem.uri.length() > 0) {
				// Untitled items are labelled by their URI alone, without the metadata in
				// parentheses.
				trackLabel = trackItem.uri;
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Carries out a sound request of type 1, 2 or 3 for a track once WRITE_EXTERNAL_STORAGE is
	 * held. The request is stored before the permission check because, when the permission is
	 * missing, the type doubles as the permission request code and onRequestPermissionsResult
	 * later reads the stored position. After an immediate success the stored request is cleared.
	 */
	private void setSoundWithPermission(int type, int position) {
		
		//remember the request in case we have to ask for permission
		pendingRequestCode = type;
		pendingTrackPosition = position;

		//set sound at position?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Menu types map to sound types 1, 2 and 4; type 3 becomes 4, which getSoundTypeName
			// names the alarm sound. An unknown type does nothing here but still clears the stored
			// request.
			switch (type) {
				case 1: setAsSound(position, 1); break;
				case 2: setAsSound(position, 2); break;
				case 3: setAsSound(position, 4); break;
			}

			//clear pending request
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		} else {

			//prompt for permission to write external storage
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, a confirm dialog asks first: OK requests the permission
				// with the stored type as request code, while Cancel or a dismissal clears the
				// stored request.
				showConfirmDialog(getString(R.string.file_save_permission_request),

					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dlg, int btnId) {
							switch (btnId) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio325045.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:

									//clear pending request
									pendingRequestCode = -1;
									pendingTrackPosition = -1;
									break;
							}
						}
				},

				new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dlg) {

							//clear pending request on cancel, too
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
						}
				});
			} else {

				//request permission
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

	/**
	 * Starts the LOAD action of Audio325045_PlaylistManager for the saved playlist JSON with
	 * maxAgeMillis as the maximum-age extra; PlaylistManagerReceiver handles the LOADED and
	 * NOT_LOADED broadcasts for this action prefix.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		
		//start intent service to load list
		Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.LOAD", null, this, Audio325045_PlaylistManager.class);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME", "Audio325045_playlist.json");
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a stream's TrackInfo: the title gains the summary after a blank
	 * line, and the Shoutcast block lists status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. A null TrackInfo or the TrackInfo.empty() instance, compared by
	 * identity, leaves only the item title and an empty Shoutcast block. Artist, album and year
	 * are reset to empty on every call and the description comes from the item, so tag metadata
	 * must be written after this call.
	 */
	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		
		final String separator = System.getProperty("line.separator");
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {

			//format title
			String summary = trackInfo.getSummary();
			if (summary.length() > 0) {
				trackInfoTitle = item.title + separator + separator + summary;
			} else {
				trackInfoTitle = item.title;
			}
			
			//format shoutcast info
			StringBuilder sb = new StringBuilder();
			// Any nonzero status reads as online; only 0 reads as offline.
			sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
			trackInfoShoutcast = sb.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		//clear fields that might have been filled in by an earlier approach
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Variant for results without tag metadata.
	 */
	private void showTrackInfoPending(final AudioItem item, final TrackInfo trackInfo) {
		showTrackInfoPending(item, trackInfo, null);
	}

	/** As above; the track's own tags, when there are any, fill artist, album and year. */
	private void showTrackInfoPending(final AudioItem item, final TrackInfo trackInfo, final TrackMetadata metadata) {
		// Clears the task and pending item at once so a cancel or save in the meantime sees no
		// load in progress, then posts the dialog switch through the handler so it runs on the
		// handler's thread whichever thread calls this.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					//remove progress dialog (may not be showing)
					removeDialog(DIALOG_PROGRESS);
					// showTrackInfo empties artist, album and year, so the tag values must be
					// applied after it, not before.
					showTrackInfo(item, trackInfo);
					if (metadata != null) {
						trackInfoArtist = metadata.artist;
						trackInfoAlbum = metadata.album;
						trackInfoYear = metadata.year;
					}
					//scroll to top
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle tints the button with the accent color; any other mode restores the plain icon
	 * tinted with the icon color. A layout without the button is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		
		//update shuffle icon (if available)
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, to the service's playlist and to preferences,
	 * refreshes the indicator and toasts a non-empty message. Choosing SHUFFLE reshuffles the
	 * local list immediately.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		
		//turn shuffle on/off
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		//relay new mode to service
		if (audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// A service list with different tracks, or any service list when there is no
					// local one, is shuffled on its own; one that hasSameTracks as the local list
					// is left in its order.
					if (playlist == null || !audioPlaylist.hasSameTracks(playlist)) {
						audioPlaylist.shuffle();
					}
				}
			}
		}
		
		//update icon
		updateShuffleIndicator(shuffleMode);

		//update preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before the toast and
				// before the next getShuffleMode reads it.
				editor.commit();
			}
		}
		
		//optionally display a message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
	 * in tint, accent for ALL_TRACKS and icon color for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		
		//update repeat indicator
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the mode reaches the service through its setRepeatMode call rather than by
	 * editing the service's playlist; the local playlist, indicator and preference follow, and a
	 * non-empty message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so callers tell them apart by the button id;
	 * the cancel listener covers a dismissal without a button, such as the back key.
	 */
	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(confirmText);
		alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
		alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
		alertBuilder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog confirmDialog = alertBuilder.create();
		confirmDialog.show();
	}

	/**
	 * Keeps play and pause mutually exclusive: pause shows only when asked and the service holds
	 * this screen's playlist, play shows otherwise. Each button is looked up once and cached, and
	 * a layout missing one just skips it.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		
		//only show pause if the current playlist is the one playing
		boolean showPauseIcon = (showPause && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseIcon) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseIcon) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the URI is non-null and differs from lastBadUri; a null URI counts as not
	 * different, so no fetch is started for it.
	 */
	private boolean isDifferentHtml(String uriString) {
		
		//compare with the last failed uri
		if (uriString != null && !uriString.equals(lastBadUri)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the request, then confirms before opening the system write-settings screen for this
	 * package with request code 50; onActivityResult matches that code and replays the stored
	 * request if the permission is now held. Declining or cancelling clears the stored request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		
		//ask for permission to write settings
		pendingRequestCode = type;
		pendingTrackPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dlg, int btnId) {
					switch (btnId) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent manageSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageSettingsIntent.setData(Uri.parse("package:com.welbenex.lagudolananjawaterlengkapterbaruterbaik"));
							startActivityForResult(manageSettingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							
							//clear pending request
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
					}
				}
			},
			
			new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dlg) {
					
					//clear pending request
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
			});
	}

	/**
	 * Reuses one Toast, created lazily, and replaces its text for each message; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Picks the accent color: the given swatch color, or with -1 a color contrasting the toolbar
	 * theme, keeping the previous accent if the theme has no toolbar resource. iconColor is a
	 * blend of the toolbar theme and the accent, or the accent itself without a theme. The accent
	 * tints play, pause, prev and next and colors the title and both time texts; the icon color
	 * tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int swatchColor) {
		
		//use color from theme if swatch color is not available
		if (swatchColor == -1) {
			int themeRes = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				swatchColor = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, themeRes));
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}
		iconColor = accentColor;
		int themeRes = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			iconColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeRes), accentColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Runs each time the menu is shown, checking the submenu entries that match the stored modes
	 * so changes made with the indicator buttons stay in step with the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		//check the current playlist mode
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu shuffleSubMenu = shuffleModeMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeMenuItem = shuffleSubMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatSubMenu = repeatModeMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all; break;
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single; break;
					case OFF:
					default:
						repeatMenuId = R.id.repeat_mode_off; break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled decides whether the superclass also sees the item: repeat entries fall through when
	 * there is no playlist, and both shuffle entries fall through after being applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		//handle menu item selection
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding because refreshList restores it
				// when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, plus
				// the URL of the service's current item; without a service track it labels the
				// local current item, and when both give nothing the app label is shared instead.
				if (this.audioService != null && this.audioService.hasTrack()) {

					//get now playing text...
					String titleText = audioService.getNowPlayingText();
					if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = formatTrackLabel(currentItem);
				}
				
				//use default text if nothing is playing
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));
				}
				
				//launch share dialog
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a started intent built from the service's own stop action
					// and class, not as a direct method call.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default: handled = false; break;
		}
		
		//call superclass unless we know we handled the menu item
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Attaches a PlaylistAdapter on the first call and otherwise swaps its playlist, then restores
	 * the saved scroll position. Once both playlist and service exist it handles pending
	 * auto-play: an explicit autoPlayTrack plays only while the service is preparing, or is paused
	 * on a different list, and is consumed either way; autoPlayFirst plays track 0 under the same
	 * condition.
	 */
	private void refreshList() {
		
		//skip if list not instantiated yet
		if (trackList == null) {
			return;
		}
		
		//create the adapter for the list if necessary
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325045));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		//restore scroll position
		restoreListPosition();
		
		//start playing item if requested and service is now available
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Play only while the service is preparing, or when it is paused and holds a
				// different list.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// The first-track request is spent whether or not it played, so a later refresh does
			// not restart playback.
			autoPlayFirst = false;
		}
	}

	/**
	 * Private preferences file for the shuffle and repeat settings; the list scroll state uses the
	 * activity's own getPreferences file instead.
	 */
	private android.content.SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win; the playlist, the service and OFF are used only when loadRepeatMode returns
	 * null, which happens only without a preferences object, because a missing key already yields
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		
		//get the repeat mode from user preferences
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		//get the shuffle mode from user preferences
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant,
	 * so renaming a constant breaks previously saved values.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		
		//get repeat mode from preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		
		//get shuffle mode from preferences
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none is saved;
	 * refreshList calls it after every adapter change.
	 */
	private void restoreListPosition() {
		
		//get last list position from shared preferences
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (trackLayout != null) {
				trackLayout.scrollToPosition(lastIndex);
			}
		}
	}

	/**
	 * Stores the top row, the playlist's player state name and its current index; called from
	 * onPause and before a manual refresh. Nothing is written until a layout manager exists.
	 */
	private void saveListPosition() {
		
		//save last topmost track position
		int index;
		if (trackLayout != null) {
			index = trackLayout.findFirstCompletelyVisibleItemPosition();
			// The layout manager returns -1 when no row is fully visible, for example one row
			// taller than the list, so 0 is stored instead.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					
					//save position in list
					editor.putInt("listIndex", index);
					
					//also save current track index and state
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping what is playing. Both receivers
	 * assign playlist to newPlaylist before calling this, so both checks below compare the service
	 * list with the new one. Unless the early return is taken, the new list receives the service's
	 * player state and replaces the service playlist with startIndex 0; with no service list it is
	 * handed over without the state copy.
	 */
	private void mergeSharedPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				// When isSame fails and isSameAs also fails, the service holds an unrelated list
				// and is left untouched.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					//carry the current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// When the service index is -1 or its entry differs from the current item, the
					// current item is searched in the new list first as an item and then by URI;
					// for example a track found only by its URI at position 3 sets index 3, and a
					// missing one leaves the current index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True whenever the service holds this screen's playlist by isSameAs, whether or not it is
	 * actually playing; receivers and controls use it to ignore other lists.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier versions have no such runtime check, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
	 * removes the ringtone option.
	 */
	private boolean hasPhoneHardware() {

		// check for phone hardware
		boolean hasPhone = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise progressPending makes
	 * onCreateOptionsMenu start it once the menu is built.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared even without a menu item, so a spinner stopped before the menu
	 * exists is not started later from the pending flag.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Redraws the transport area from the service. With this screen's list in the service it
	 * enables the seek bar, sets maximum and progress from duration and position, shows both
	 * times, restores a missing title and starts the one-second progressUpdater while playing; a
	 * position or duration of -1 shows as 0:00. Otherwise it disables and zeros the controls,
	 * shows the no_track title, stops the blink and rebinds the rows.
	 */
	private void refreshPlaybackUi() {
		
		//get pointers to seekbar and time current indicator every time (to keep things simple)
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					
					//set maximum
					int maxDuration = audioService.getDuration();
					progressBar.setMax(maxDuration);
					
					//reset title just in case
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String titleText = audioService.getNowPlayingText();
						setTrackTitle(titleText);
					}
					
					//reset current time
					int currentPos = audioService.getPosition();
					String positionText;
					if (currentPos != -1) {
						progressBar.setProgress(currentPos);
						positionText = TimeFormatter.format(currentPos);
					} else {
						progressBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					
					//reset total time
					int totalTimeMillis = audioService.getDuration();
					String totalTimeText;
					if (totalTimeMillis != -1) {
						totalTimeText = TimeFormatter.format(totalTimeMillis);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					
					//start progress updater if playing
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				// The seek listener is replaced on every refresh; a user drag always updates the
				// time text but seeks the service only while it holds this list.
				progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
							//seek if user-invoked
							if (fromUser && Audio325045.this.audioService != null) {
								
								//only seek if current playlist is playing
								if (isCurrentPlaylistPlaying()) {
									Audio325045.this.audioService.seekTo(progress);
								}
								
								//update current time indicator
								String timeString = TimeFormatter.format(progress);
								setCurrentTimeText(timeString);
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the list itself travels through
	 * Audio325045_PlaylistManager.setSharedPlaylist, which is set before the service is started.
	 */
	private void savePlaylist() {
		
		//start intent service to save list
		Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.SAVE", null, this, Audio325045_PlaylistManager.class);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME", "Audio325045_playlist.json");

		//hand the playlist to the manager
		Audio325045_PlaylistManager.setSharedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Besides stopping the blinker, the time view is forced visible because the blink may have
	 * stopped on its invisible phase.
	 */
	private void stopTimeBlink() {
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public void onItemClick(int track) {
		if (track >= 0) {
			playTrack(track);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Positions outside the playlist get no entries. Track info needs a non-null item, the
	 * ringtone entry also needs phone hardware, and the notification, alarm and share entries need
	 * only their feature switch.
	 */
	@Override
	public void onTrackMenuCreate(ContextMenu menu, int track) {
		if (this.playlist != null && this.playlist.isValidIndex(track)) {
			AudioItem item = this.playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//menus for other actions are available as long as they are enabled
			if (this.ringtoneEnabled) {
				if (hasPhoneHardware()) {
					menu.add(MENU_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationEnabled) {
				menu.add(MENU_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(MENU_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(MENU_SHARE, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Inflates the music controls, wires the click listeners and sets up the track list, then
	 * restores dialog, title and menu flags from the bundle and reads AutoPlayTrack from the
	 * launch intent. If the playlist manager is idle, an expandable playlist is requested from it
	 * and any other playlist is built here from the resource arrays and shown at once; if the
	 * manager is busy, only the refresh flags and spinner are set and the list arrives by
	 * broadcast. Volume keys, the banner, the display rotation and the theme colors are set up
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// initialize instance fields
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio325045_activity_title);

		//lazy-inflate music controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep the id from its own root view.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		//arrow buttons for next/prev
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		//listeners for mode buttons
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// enable fixed size
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// trackList is used without a null check, so the layout must contain R.id.recycler.
		trackList.setHasFixedSize(true);

		trackLayout = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayout);

		//initialize for later if necessary
		if (themeId == -1) {
			themeId = AppInfo.getDefaultTheme(this);
		}

		// whether track info is showing or being loaded
		boolean trackInfoActive = false;

		//restore track info state
		if (savedInstanceState != null) {

			//whether we're showing a dialog
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoActive = trackInfoShowing;
			// The key must be spelled exactly as in onSaveInstanceState, odd spelling included.
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			//restore where we are getting info for
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info load was in progress; trackInfoActive then
			// makes a playlist load below use a maximum age of 0.
			if (pendingItem != null) {
				trackInfoActive = true;
			}

			//restore content
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			//restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			//restore (saved) flags indicating state of action menu items
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// AutoPlayTrack defaults to -1, so a launch without the extra asks for no auto-play.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayFirst is reset on every create, so only an explicit AutoPlayTrack starts
		// playback from this screen's start.
		autoPlayFirst = false;
		if (!Audio325045_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio325045_track_types, R.array.Audio325045_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours, the maximum age normally passed; with track info
				// showing or loading, 0 is passed instead.
				long maxAge = (!trackInfoShowing && !trackInfoActive) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio325045/playlist_0";
				expander = expander.withResources(this, R.array.Audio325045_track_files, R.array.Audio325045_track_titles, R.array.Audio325045_track_descriptions, R.array.Audio325045_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start;
			// after recreation the restored flags stand, and the spinner resumes if an expansion
			// is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio325045_track_types, R.array.Audio325045_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio325045_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		//volume buttons control music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// keep track of rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors start from the toolbar theme; onToolbarSwatchReady repeats this with the swatch
		// color once it is known.
		applyThemeColors(-1);
	}

	/**
	 * An actionBarColor of -1 leaves the controls' background as it is; a textColor of -1 makes
	 * applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
		if (actionBarColor != -1) {
			// use toolbar color for the music controls
			toolbarColor = actionBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position and playlist state are saved on every pause, since the process may be
	 * killed after this point.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keys written here must match those read in onCreate. The dialog scroll offset is read from
	 * the live view only while the dialog shows; otherwise TrackInfoScrollY is not written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		//save where we are getting info for
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		//save even if empty
		outState.putString("LastBad7Html", lastBadUri);

		//save whether we're showing a dialog
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		//save scroll position for track info dialog
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		//save content
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		//save refresh menu item state
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		//save status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		//state is restored in onCreate
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds to AudioService with BIND_AUTO_CREATE unless a bind is active or pending, registers
	 * the three local receivers when they are not registered, then redraws the controls; onStop
	 * undoes each of these, which is why the receivers are created anew here.
	 */
	@Override
	public void onStart() {

		super.onStart();

		//get stream type
		streamType = PodcastPreferences.getPlayerType(this);

		// bind to the service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent getServiceIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the same value the play intents in onClick and the download menu
			// pass.
			getServiceIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
			bindService(getServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		//register/reregister receiver for 'now playing' info
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		//register/reregister receiver for ringtone set info
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		//register/reregister receiver for playlist manager info
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		//refresh play/pause buttons, etc.
		refreshPlaybackUi();
	}

	/**
	 * Builds managed dialogs. The track-info dialog keeps its inflated view in trackInfoView, and
	 * OK or cancel clear trackInfoShowing. The progress dialog only shows a spinner; cancelling it
	 * cancels the running info task and removes the dialog, so the next showDialog creates and
	 * prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title);
				alertBuilder.setView(trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
					@Override
					public final void onClick(DialogInterface dlg, int btnId) {
							Audio325045.this.trackInfoShowing = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
					@Override
					public final void onCancel(DialogInterface dlg) {
						Audio325045.this.trackInfoShowing = false;
					}
				});
				dialog = alertBuilder.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
					@Override
					public final void onCancel(DialogInterface dialog) {
												
						//stop loading track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * Runs on every showDialog. For track info it fills each section and hides heading, divider
	 * and text together when the value is empty. For the progress dialog it starts the fetch for
	 * pendingItem: live streams query remote metadata unless the URI failed before, assets are
	 * read from the app package, and other URIs go to HtmlFetchTask; each path ends in
	 * showTrackInfoPending, which replaces the progress dialog with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		//prepare the dialog according to what is being displayed
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {

			//only fill in the dialog while track info is showing
			if (trackInfoShowing && trackInfoView != null) {

				//fill in the title again just in case
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				//fill in artist metadata or hide if none
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				} else {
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

				//fill in album metadata or hide if none
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				} else {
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

				//fill in year metadata or hide if none
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				} else {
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

				//fill in Shoutcast metadata or hide if none
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				} else {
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

				//fill in description or hide if none
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						
						//set the description, then restore the scroll position
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out; only
							// the description branch restores the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == DIALOG_PROGRESS) {
			if (pendingItem != null) {
				
				final AudioItem trackItem = pendingItem;
				if (trackItem.source.isLive()) {

					//attempt to get shoutcast data unless it failed before
					if (isDifferentHtml(trackItem.uri)) {
						pendingItem = trackItem;
					
						//progress dialog is already showing
						RemoteMetadataTask.PlaylistListener metadataListener = new RemoteMetadataTask.PlaylistListener() {
							@Override
							public void onResponse(String url, int code) {
								// Codes -3 and -1 record the URL in lastBadUri so a later request
								// for it skips the fetch; other codes leave it unchanged.
								if (code == -3 || code == -1) {
									lastBadUri = url;
								}
							}

							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfoPending(trackItem, trackInfo);
							}
						};
						RemoteMetadataTask metadataTask = new RemoteMetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
					} else {
						// A URL that failed before shows the dialog straight away with empty
						// stream info.
						TrackInfo trackInfo = TrackInfo.empty();
						showTrackInfoPending(trackItem, trackInfo);
					}
				} else {
					pendingItem = trackItem;
					
					//use track info task to load item info
					InfoCallback infoListener = new InfoCallback() {
						@Override
						public void onMetadataReceived(TrackMetadata metadata) {
							// Tag metadata fills artist, album and year on top of empty stream
							// info.
							showTrackInfoPending(trackItem, TrackInfo.empty(), metadata);
						}
					};
					if (trackItem.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String path = trackItem.uri;
							// A non-empty audio folder prefixes the asset path, for example folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							String folder = playlist.audioFolder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioe) {
							// If the asset cannot be opened the task is not started, and the
							// dialog still appears with the item's own title and description.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfoPending(trackItem, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						HtmlFetchTask fetchTask = new HtmlFetchTask(infoListener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {

				//no pending item - just get rid of it
				if (handler != null) {
					// Without a pending item there is nothing to load, so the progress dialog is
					// removed in a posted runnable after this call returns.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Share is pinned as an always-shown action or removed. The refresh item is kept only when
	 * refreshNeeded was set in onCreate, with a spinner started if one was requested before the
	 * menu existed; when it is removed, refreshMenuItem is cleared so the spinner methods only
	 * record the request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		//inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		//show share action unless disabled
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//include 'Refresh' if requested
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			//set pending state
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		//call superclass method
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return to an expandable playlist the manager's stored status picks the step: EXPANDED
	 * triggers another expansion, SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio325045_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds, unregisters the receivers and stops the spinner. titleView and
	 * progressBar are nulled so the next start looks them up again.
	 */
	@Override
	public void onStop() {

		super.onStop();
		
		//save list of files if changed
		if (playlistExpandable && !Audio325045_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// stop async task for sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		//unbind from service, also while the connection has not arrived yet or was lost
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		//unregister receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		//null out UI components
		titleView = null;
		progressBar = null;
		
		//cancel refreshing spinner when not in use
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		
		//cancel track info task if in progress
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Polls the service once a second and reschedules itself only while it is playing, so the
	 * chain ends on pause or stop and refreshPlaybackUi starts a new one; a position of -1 shows
	 * as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && progressBar != null) {
				int currentPos = audioService.getPosition();
				if (currentPos != -1) {
					progressBar.setProgress(currentPos);
					String positionText = TimeFormatter.format(currentPos);
					setCurrentTimeText(positionText);
				} else {
					progressBar.setProgress(currentPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
	 * result code is ignored and the permission is checked directly. With it, the stored request
	 * is replayed through setSoundWithPermission, which may still ask for storage access.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		//returning from write settings request
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				
				//clear pending request
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data); 
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are the menu types sent by setSoundWithPermission, mapped again to
	 * sound types 1, 2 and 4 for the stored position. The stored request is cleared in every case,
	 * so a denied request is dropped.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		//clear pending request
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Play, when the service is bound, hands this screen's playlist to the service and starts its
	 * current index. Prev and next go through the service only when it holds this list; otherwise
	 * they move the local index without playback and redraw the rows. Shuffle toggles, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS and back, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent serviceIntent;
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// get the starting position from the playlist
						int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					} else {

						// Go to previous track without playing
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {

						// Skip to next track
						serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					} else {

						// Go to next track without playing
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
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
					break;
				default: 
					break;
			}
		}
	}

	/**
	 * An item id of -1 goes to the superclass. The sound entries check write-settings first and
	 * ask for it when missing, both paths carrying menu type 1, 2 or 3 and the position. Handled
	 * groups return true, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			
			int group = item.getGroupId();
			Intent intent;
			switch (group) {
				case MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case MENU_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case MENU_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case MENU_SHARE:
					if (shareEnabled) {
						intent = null;
						int messageResId;
						if (this.playlist != null) {
							AudioItem shareItem = this.playlist.getItem(position);
							if (shareItem != null) {
								String text = formatTrackLabel(shareItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getLabel(this, themeId));
								}
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								intent = shareIntent;
							} else {
								messageResId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageResId = R.string.error_no_playlist;
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case MENU_TRACK_INFO:
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							pendingItem = trackItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				case MENU_DOWNLOAD_AND_PLAY:

					// download the track, then play it
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
							// Builds a PLAY intent for this track and playlist, plus a
							// PendingIntent that reloads the playlist file, and gives the wrapped
							// PLAY intent to the cache service to fire after the download; live or
							// non-cacheable items are skipped.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = trackItem.title;

							// intent that starts playback once the download is done
							Intent playIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_MANAGER_PREFIX", Audio325045_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TITLE", title);
							}
							Intent loadIntent = Audio325045_PlaylistManager.createLoadIntent(this, "Audio325045_playlist.json");
							// PendingIntent.getService returns an existing PendingIntent for an
							// equal intent and request code, so each one here takes its own code
							// from RequestCodes.next().
							playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (this.audioCacheService != null) {

									// local service instance has been started and bound
									this.audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
								} else {

									// start the service with a download request
									intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", true);
									intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_DOWNLOAD_NOW:

					// download without playing
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
							// A bound cache service downloads directly; otherwise the DOWNLOAD
							// action starts it with AUTOPLAY false.
							if (this.audioCacheService == null) {
								intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								this.audioCacheService.download(trackItem.uri);
							}
						}
					}
					break;
				case MENU_CANCEL_DOWNLOAD:

					// cancel download (only if local service instance has been started and bound)
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							this.audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case MENU_PLAY_NOW:
				case MENU_PLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_PAUSE:
					// Pause and stop apply only when the service holds this list and the position
					// is its current index; otherwise the choice is consumed without effect.
					if (audioService != null && this.playlist != null
							&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case MENU_STOP:
					if (audioService != null && this.playlist != null
							&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// For the current track the player seeks to 0 and any cached position is reset;
				// for another track only the cached position is reset, which needs the cache
				// service. Rows redraw only when something changed.
				case MENU_RESTART:
					if (audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
							}
							changed = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = this.trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_DELETE_FROM_CACHE:

					// delete item from cache
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							if (this.audioCacheService == null) {
								intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", trackItem.uri);
								startService(intent);
							} else {
								this.audioCacheService.deleteDownload(trackItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks before starting SetRingtoneService: storage must be mounted, the playlist present and
	 * the index valid, and the item must not be a live stream. Each failure shows a toast; the
	 * service receives the item, the playlist's audio folder and the sound type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		
		//check for presence of external storage
		boolean isMounted = isExternalStorageMounted();
		if (isMounted) {
			Playlist queue = this.playlist;
			Intent intent;
			if (queue != null) {
				AudioItem item;
				if (queue.isValidIndex(position)) {
					item = queue.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {

						// invalid - cannot save a live stream
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone (type 1) needs phone hardware; notification (2) and
						// alarm (4) types skip that check.
						if (hasPhoneHardware() || ringtoneType != 1) {
							
							//use a service to copy the data for the selected item
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.AUDIO_FOLDER", queue.audioFolder);
							intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {

							// invalid - no phone hardware for a ringtone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {

					// invalid - could not get the selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {

				// invalid - no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {

			// invalid - external storage is currently not available
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and keeps it; a layout without time_total turns this into a no-op.
	 */
	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	/**
	 * Moves the local current index, takes the item from the adapter and, when both the item and
	 * the service exist, hands the playlist to the service with auto-play off and sends PLAY with
	 * the position. It then binds with the same intent if the connection has not arrived, or
	 * redraws the controls at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// get the specific track represented by the row
		RecyclerView.Adapter  adapter = trackList.getAdapter();
		AudioItem selectedItem;
		// The adapter must be a PlaylistAdapter; without an adapter nothing plays, although the
		// current index has already moved.
		if (adapter != null) {
			selectedItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		} else {
			selectedItem = null;
		}

		// start playback for this item
		if (selectedItem != null && audioService != null) {
			
			//make sure service playlist reflects current playlist, but do not autoplay
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			//tell service to play it
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TRACK_INDEX", position);
			startService(playIntent);
			
			//look up the title view again on the next update
			titleView = null;
			
			//bind to service in case it is not already bound
			if (!serviceBound) {
				bindRequested = true;
				// bindRequested is set so onStart does not bind again and onStop unbinds even
				// before the connection arrives.
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its label and throws IllegalArgumentException for anything
	 * else, so callers must pass the mapped type, not menu type 3.
	 */
	private String getSoundTypeName(int soundType) {
		int labelResId;
		switch (soundType) {
			case 1: labelResId = R.string.ringtone; break;
			case 2: labelResId = R.string.notification_sound; break;
			case 4: labelResId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(labelResId);
	}

	/**
	 * statusText is updated even when the view is missing, so it is saved in the instance state
	 * and compared with no_track elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * On connect it stores the service, redraws the controls and restarts the blink when this list
	 * is paused in the service, then reconciles playlists, runs pending auto-play and refreshes
	 * both indicators from the stored modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	  
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			
			//update UI (e.g., play/pause button) according to service status
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			
			//synchronize our playlist with the service
			if (playlist != null && audioService != null) {
				// An empty or missing service list is filled from this screen without auto-play; a
				// list that isSameAs this one replaces the local list and the adapter's, so both
				// sides share one object.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					
					//use the service's copy if it holds the same playlist
					if (playlist.isSameAs(servicePlaylist)) {
						
						//adopt the service's copy to preserve track order
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				//autoplay service if indicated
				if (autoPlayTrack >= 0) {
					
					//autoplay requested track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, then calls mergeCache with the shared audio_cache.dat before
	 * openCache with this screen's own file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	  
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			
			//assign names for index and data caches
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.openCache("Audio325045_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingAd = null;
		}
	};

	/**
	 * Returns at once unless the service holds this screen's playlist. STATE_CHANGED sets buttons,
	 * blink, progress and title per state and rebinds the rows; POSITION_CHANGED moves the seek
	 * bar; NOW_PLAYING_TEXT_CHANGED sets the title, with no_track for empty text; ERROR shows its
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			//only process messages that apply to the current playlist
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			
			//update UI components according to broadcast
			if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.STATE_CHANGED".equals(action)) {
				
				//update UI components according to service state
				String stateName = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.STATE");
				intent.getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so every STATE_CHANGED
				// broadcast must carry a PlayerState name.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar) Audio325045.this.findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						
						//clear now-playing text
						if (statusText != null && !statusText.equals(Audio325045.this.getString(R.string.no_track))) {
							// On stop the title is blanked unless it already shows no_track, which
							// is kept.
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while progressBar is null, for example before
				// refreshPlaybackUi first looks it up.
				if (progressBar != null) {
					
					//update progress bar and time text
					int seekPosition = intent.getIntExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeString);
				}
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					// While stopped, a non-empty text is replaced by an empty title unless the
					// title shows no_track or nothing was set yet, in which case the new text is
					// shown.
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(Audio325045.this.getString(R.string.no_track))) {
							message = "";
						}
					}
				}
				setTrackTitle(message);
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts need no handling here
		}
	}

	/**
	 * Each tick applies the current phase to the time view and flips it; it is started when this
	 * list is paused in the service and stopped through stopTimeBlink.
	 */
	private Blinker timeBlinker = new Blinker(
		new Runnable() {
			@Override
			public final void run() {
				if (Audio325045.this.currentTimeView != null) {
					Audio325045.this.currentTimeView.setVisibility(Audio325045.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					Audio325045.this.timeBlinkVisible = !Audio325045.this.timeBlinkVisible;
				}
			}
		}
	);

	/**
	 * Builds a playlist without resources carrying the current modes and this class name as id,
	 * publishes it through the manager's shared slot, then starts EXPAND with the resource array
	 * ids, the file name and SAVE_AFTER_EXPANDING set, and starts the spinner that the EXPANDED or
	 * ERROR broadcast stops.
	 */
	private void expandPlaylist() {
		
		// start intent service to expand list - running on its own thread
		boolean doSave = true;
		Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325045_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio325045/playlist_0";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// This local variable shadows the field, so the list on screen stays unchanged until the
		// EXPANDED broadcast delivers the result.
		Playlist playlist = builder.build();
		Audio325045_PlaylistManager.setSharedPlaylist(playlist);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325045_track_files);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325045_track_titles);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325045_track_descriptions);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325045_track_types);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.FILENAME", "Audio325045_playlist.json");
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", doSave);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * LOADED and EXPANDED both take the manager's shared playlist, reapply the stored modes, merge
	 * it into the service and redisplay it; LOADED also saves it, redraws playback and resumes the
	 * blink, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from resources,
	 * and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				//reload playlist if necessary
				final boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio325045_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergeSharedPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					//save downloaded playlist file
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				//reload playlist if necessary
				final boolean syncService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio325045_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergeSharedPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				//stop refresh progress indicator
				stopRefreshSpinner();
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else {
				if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.Audio325045.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// valueOf throws for a status name that is not a PlaylistStatus constant.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_EXPANDING:
								
								//stop refresh progress indicator
								stopRefreshSpinner();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.SetRingtoneService.ERROR".equals(action)) {
			}
		} 	
	}

	/**
	 * Background pass that reconciles cache records for this playlist with files on storage and
	 * with the player, returning whether any record changed. Pinned items whose file is gone are
	 * unpinned, DOWNLOADED items are pinned or reset to NONE depending on their file, QUEUED items
	 * are downloaded when allowed, and stale PLAYING or STREAMING records become STOPPED. With no
	 * audio service only the file checks run, and each loop stops early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio325045 activity;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				
				//clean up cache state associated with the playlist according to runtime state
				boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

				//synchronize audio cache if service is available
				if (activity.audioService != null) {
					
					//sync state for all items
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this list is not in the service, isCurrent is only read together with
					// playlistActive, so the empty item affects no result.
					AudioItem currentItem = (playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						
						//stop if task is cancelled
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							//check cached items against the files on storage
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									// downloaded needs caching allowed by NetworkPolicy, a
									// non-empty recorded path and an existing file at the
									// service's path for the URI; with caching disallowed every
									// pinned playlist item is unpinned.
									boolean downloaded = (cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(uri))).exists());
									if (!downloaded) {
										
										//unpin the item if its file does not exist
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean downloaded = (cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(uri))).exists());
									if (downloaded) {
										
										//pin downloaded items whose file exists
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										
										//change state back to none for cached item if file is missing
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status itemState = cacheItem.state;
								// QUEUED items are downloaded only when NetworkPolicy allows it,
								// and the request does not count as a change.
								if (downloadAllowed && itemState == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										
										//tell service to download the track
										activity.audioCacheService.download(item.uri);
									}
								} else if (itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING record is stale unless this list is
									// in the service and the item is its current one.
									if (!playlistActive || !isCurrent) {
										
										//item state is stale
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							
							//update cache state according to audio service state
							if (playlistActive && isCurrent) {
								// The current item takes the live state: STREAMING or PLAYING
								// while playing, PAUSED while paused; in any other service state
								// its cache record is left as it is.
								CacheItem.Status cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.Status.STREAMING;
									} else {
										cacheState = CacheItem.Status.PLAYING;
									}
									activity.audioCacheService.setStatus(uri, cacheState);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.Status.PAUSED;
									activity.audioCacheService.setStatus(uri, cacheState);
									changed = true;
								}
							}
						}
					}
				} else {
					
					//no audio service - only check cached files
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						
						//stop if task is cancelled
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
							//check cached items against the files on storage
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean downloaded = (cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(uri))).exists());
									if (!downloaded) {
										
										//unpin the item if its file does not exist
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean downloaded = (cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && (new File(activity.audioCacheService.getPath(uri))).exists());
									if (downloaded) {
										
										//pin downloaded items whose file exists
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										
										//change state back to none for cached item if file is missing
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Runs on the UI thread, where rebinding the adapter is allowed; nothing is redrawn after
		 * cancellation or when no record changed.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			
			//notify adapter of changes
			if (!isCancelled() && changed) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
