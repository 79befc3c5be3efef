/*
 * Keeps a map from source URIs to cached audio files and drives downloading, deleting, loading and
 * saving of that map through helper services. Callers reach it by started intents or by binding. A
 * download goes out through startDownload to FileDownloader, and FileDownloaderReceiver turns the
 * downloader's local broadcasts into status updates, AudioCache broadcasts and the release of the
 * foreground notification. Loads and saves of the map run in AudioCacheLoader and AudioCacheSaver.
 * Their results come back to the loader and saver receivers, which track one load and one save at
 * a time. The open map, its file name, a static registry of maps by file name and a change
 * timestamp pair are the state all of these share.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public methods are called directly by bound clients through ServiceBinder. Receivers registered
 * with LocalBroadcastManager run on the main thread, so the fields below are read and written from
 * that thread except where a FileDeleter callback touches the map.
 */
public class AudioCacheService extends Service implements AdTask {
	/**
	 * Maps registered by file name. The registry is created lazily as a ConcurrentHashMap on the
	 * first put and stays null until then. Being static, it outlives any one instance of this
	 * service within the process.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	
	/**
	 * Name of the map file that cache belongs to, empty until a file is opened. It fills in a
	 * missing FILENAME extra and tags each download, so replies can be matched to the open map.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight, empty when none; startSaver refuses a second save of the same
	 * name, and each saver reply clears it.
	 */
	private String savingFilename;
	/**
	 * Load to start once the save in flight ends; the saver receiver starts and clears it, and
	 * loadFile clears it when that name is loaded directly.
	 */
	private String pendingFilename = "";
	/**
	 * Name of the load in flight, empty when none; loadFile skips a request for the same name, and
	 * every loader outcome for that name clears it.
	 */
	private String loadingFilename;
	/**
	 * Stamped on every status change and after each load or merge; compared with lastSaveTime to
	 * decide whether the map is dirty.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last completed save, echoed back by the saver, so a change made while the
	 * saver ran still counts as unsaved.
	 */
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads holding the foreground notification; raised per started download and lowered in
	 * releaseDownload, never below zero.
	 */
	private int activeDownloads;
	/**
	 * Attached to every map this service adopts; turns a map's delete result into a DELETED
	 * broadcast or an ERROR broadcast with the file path in the message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success) {
			if(success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Gives the service a map with capacity 1024 before any file is opened; its status listener is
	 * attached in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);
	LocalBroadcastManager broadcastManager;
	/**
	 * URIs with a download started here or reported DOWNLOADING and not yet finished. The set is
	 * null rather than empty when nothing is pending.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast.
	 */
	private StatusListener externalStatusListener;
	
	/**
	 * Each change marks the map dirty by stamping lastChangeTime, then is broadcast and forwarded,
	 * so saveIfChanged picks it up later.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(cacheKey, status);
			if(externalStatusListener != null) {
				externalStatusListener.onStatusChanged(cacheKey, status);
			}
		}
	};
	
	/**
	 * Capacity for a fresh map that switchCache creates when the registry has none for a file.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true makes the system call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override 
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance, through which clients call the
		// public methods.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		// Setup order matters: the map directory and notification channel must exist before any
		// download can start, and the receivers must be registered before helper services reply.
		super.onCreate();
		IntentFilter filter;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Static and shared by every AudioCacheMap; it points to audio_cache inside the app's
		// private files directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8.0; the id audio_cache must match the one
		// getNotificationBuilder passes to its builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing or placeholder map before the status listener is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(1024, deleteListener);
		}
		cache.statusListener = statusListener;
		// Each receiver is registered only once, and its filter lists exactly the actions it
		// handles. An intent carrying CATEGORY_DEFAULT matches only a filter that lists that
		// category, hence addCategory.
		if(downloaderReceiver == null) {
	        filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        downloaderReceiver = new FileDownloaderReceiver();
	        if(downloaderReceiver != null) {
            	broadcastManager.registerReceiver(downloaderReceiver, filter);
	        }
		}
		if(saverReceiver == null) {
			filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        saverReceiver = new AudioCacheSaverReceiver();
	        if(saverReceiver != null) {
            	broadcastManager.registerReceiver(saverReceiver, filter);
            	// Clears any save marker so a stale name cannot block startSaver.
            	savingFilename = "";
	        }
		}
		if(loaderReceiver == null) {
			filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if(loaderReceiver != null) {
            	broadcastManager.registerReceiver(loaderReceiver, filter);
            	loadingFilename = "";
	        }
		}
		if(updaterReceiver == null) {
			filter = new IntentFilter("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.broadcast.SAVED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.broadcast.CANCELLED");
	        filter.addAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        if(updaterReceiver != null) {
            	broadcastManager.registerReceiver(updaterReceiver, filter);
	        }
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers go first so no late reply changes state while it is being torn down.
		if(downloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
		}
		if(saverReceiver != null) {
        	broadcastManager.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	savingFilename = "";
		}
		if(loaderReceiver != null) {
        	broadcastManager.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFilename = "";
		}
		if(updaterReceiver != null) {
        	broadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
		}
		// Runs before cache and currentFilename are dropped, because startSaver needs both to
		// write pending changes.
		saveIfChanged();
		// Maps can stay alive in the static registry, so their listeners are detached to stop them
		// calling into this destroyed instance.
		if(cache != null) {
	    	cache.statusListener = null;
	    	cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY keeps the
		// system from restarting the service after it is killed.
		String action = intent.getAction();
		if(action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.START")) {
		} else if(action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");
			
			// A missing or empty FILENAME falls back to the open file; if both are empty, filename
			// stays empty and startSaver ignores it.
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
		        filename = currentFilename;
			}
	        // Without ONLY_IF_CHANGED the save is unconditional; with it, the save runs only when
	        // hasChanges reports a change newer than the last save.
	        if(!intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
	        	saveCache(filename);
	        }
		} else if(action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");
			
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
		        filename = currentFilename;
			}
			// loadFile ignores an empty name and a name already loading.
			loadFile(filename);
		} else if(action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", false);
			// Optional PendingIntent that is forwarded to the downloader and fired once the file
			// is in place.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT");
			
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
			
			deleteDownload(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Every download uses the same notification id, so one notification is replaced rather than
	 * stacked. The counter keeps it up until the last download ends: starting two downloads gives
	 * 2, the first finishing gives 1 and the notification stays, and the second gives 0 and it is
	 * removed.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * Download with no overwrite and no autoplay; true means already pending, already cached or
	 * started.
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}
	
	// Caches
	
	public static void putCacheMap(String filename, AudioCacheMap cache) {
		// An empty name is ignored. A null map removes the entry, since ConcurrentHashMap cannot
		// hold null values.
		if(filename == null || filename.length() <= 0) {
			return;
		}
		if(cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if(cacheMaps != null) {
			if(cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Null for an empty name, before the first put, or when nothing is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
	}
	
	/**
	 * Reads the notfound_<filename> flag from the private AudioCacheService preferences;
	 * mergeCache uses it to skip a file that was already merged or found missing.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		
		if(filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			
			if(preferences != null) {
				result = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}
	
	/**
	 * Set after a successful merge and when a merge load finds no file, so mergeCache does not ask
	 * for that file again. apply writes the flag in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	// Notification
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; progress updates change this same builder and rebuild from it.
		// OnlyAlertOnce keeps the updates silent, and ongoing keeps the notification from being
		// swiped away.
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
		            .setContentTitle(getString(R.string.status_downloading))
		            .setCategory(NotificationCompat.CATEGORY_SERVICE)
		            .setSmallIcon(android.R.drawable.stat_sys_download)
		            .setTicker("")
		            .setOnlyAlertOnce(true)
		            .setOngoing(true)
		            .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	// Loads
	
	final void loadFile(String filename) {
		// Starts AudioCacheLoader for the file; its outcome arrives at AudioCacheLoaderReceiver.
		// loadingFilename is set before startService, so a repeat request for the same name made
		// before that outcome arrives is dropped.
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// A deferred load of this name is now running, so it is no longer pending.
			if(filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	private boolean mergeAndDelete(String filename) {
		// Runs on LOADED with MERGE_AND_DELETE. It fails for an empty name, for the open file,
		// which cannot be merged into itself, and when no map is registered under the name.
		if(filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
			return false;
		}
		AudioCacheMap other = getCacheMap(filename);
		
		if(other == null) {
			return false;
		}
		if(other != null) {
			// The loaded map becomes the open one. Whatever the old map held is merged into it
			// through other.merge(cache), and it is registered under the open file's name.
			other.deleteListener = deleteListener;
			other.statusListener = statusListener;
			if(other != cache && cache != null) {
				other.merge(cache);
			}
			cache = other;
			putCacheMap(currentFilename, cache);
		}
    	// getFileStreamPath resolves the name inside the app's private files directory; the
    	// deletion runs in the background and its result is not used.
    	File file = getFileStreamPath(filename);
    	String cacheFilename = file.getAbsolutePath();
        if(file.exists()) {
        	new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					// The result of deleting the merged cache file is ignored.
				}
        	}).execute(cacheFilename);
        }
		// Flagging the file and dropping its registry entry keeps the merged source from being
		// merged twice.
		markNotFound(this, filename);
		if(filename != null && filename.length() > 0 && cacheMaps != null) {
			cacheMaps.remove(filename);
		}
		return true;
	}
	
	// Active downloads
	
	private void releaseDownload() {
		// Called once per download that ends. At zero, changes made during the downloads are saved
		// and the foreground notification is removed; the clamp keeps extra calls from driving the
		// count negative.
		--activeDownloads;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	// Saves
	
	private void saveCache(String filename) {
		// Always saves the open map, under whatever name the caller gives.
		startSaver(filename, cache);
	}
	
	private void startSaver(String filename, AudioCacheMap cache) {
		// Skips an empty name, a null map, or a save of the same name already in flight. A save of
		// another name replaces savingFilename, so replies for the earlier save are then ignored
		// by the saver receiver.
		if(filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the name and a timestamp, not the map, so the map is registered
		// under that name first.
		putCacheMap(filename, cache);
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME", filename);
		// The saver sends its extras back with SAVED: a change after this time is not in the file.
		intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TIMESTAMP", System.currentTimeMillis());
		savingFilename = filename;
        // On Android 8.0 and later, a service started this way must call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
	}
	
	private void saveIfChanged() {
		 if(hasChanges()) {
            startSaver(currentFilename, cache);
		 }
	}
	
	/**
	 * Example: a save starts at 1000, a status change lands at 1200 and SAVED reports 1000, so
	 * 1200 > 1000 and the map still counts as changed.
	 */
	private boolean hasChanges() {
		return (lastChangeTime > lastSaveTime);
	}
	
	private void switchCache(String filename, boolean load) {
    	// With no registered map, a fresh empty map is opened, registered and filled later from
    	// disk. The LOADED reply calls back in with load true and picks up the registered map, and
    	// merges the map in use into it if the entry has changed meanwhile. With load false, an
    	// existing map is taken as is and the previous one is not merged.
    	AudioCacheMap other = getCacheMap(filename);
    	
    	if(other == null) {
        	cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        	cache.statusListener = statusListener;
    		putCacheMap(filename, cache);
    		loadFile(filename);
    	} else {
    		other.deleteListener = deleteListener;
    		other.statusListener = statusListener;
    		if(load) {
    			if(cache != null && other != cache) {
    				other.merge(cache);
    			}
    		}
    		cache = other;
    	}
		// Set only after the switch, so downloads started afterwards are tagged with the new file.
		currentFilename = filename;
	}
	
	/**
	 * Registers and saves the open map under its own name before openCache leaves it.
	 */
	private void saveCurrent() {
		putCacheMap(currentFilename, cache);
		saveCache(currentFilename);
	}
	
	// Pending downloads
	
	private void addPending(String fromUri) {
		// ArraySet ignores duplicates, so adding again on a DOWNLOADING broadcast is harmless.
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	
	private void removePending(String fromUri) {
		if(pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if(pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}
	
	// Exposed methods
	
    public final void openCache(String filename) {
    	// Nothing happens for an empty name or the file already open. With a file open, it is
    	// saved and the new one is opened without merging, so for current a and new b this runs
    	// saveCurrent for a and then switchCache for b with load false. With no file open, entries
    	// recorded so far are merged into the opened map. With no map at all, the file is opened
    	// plain.
    	if(filename.length() > 0) {
        	if(cache != null) {
        		if(filename.equals(currentFilename)) {
        			return;
        		}
            	if(currentFilename != null && currentFilename.length() > 0) {
            		saveCurrent();
            	}  else {
                	switchCache(filename, true);
                	return;
            	}
        	}
        	switchCache(filename, false);
    	}
    }
    
    public final void mergeCache(String fromFilename) {
    	// Asks the loader for the file with MERGE_AND_DELETE; the reply goes to mergeAndDelete.
    	// loadingFilename is not touched, so a merge can run next to a normal load.
    	if(fromFilename.length() > 0 && !isNotFound(this, fromFilename) && !fromFilename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			
			intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME", fromFilename);
			intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.MERGE_AND_DELETE", true);
			startService(intent);
    	}
    }
    
    /**
     * These getters forward to the open map and return empty or false defaults once the map has
     * been dropped in onDestroy.
     */
    public final String getCacheDirectory() {
    	return (cache != null ? cache.getDirectory() : "");
    }
    
    public final String getPath(String fromUri) {
    	return (cache != null ? cache.getPath(fromUri) : "");
    }

    public final String getFileName(String fromUri) {
    	return (cache != null ? cache.getFileName(fromUri) : "");
    }
    
    public final boolean isCached(String fromUri) {
    	return (cache != null ? cache.isCached(fromUri) : false);
    }
    
    public final boolean contains(String fromUri) {
    	return (cache != null ? cache.contains(fromUri) : false);
    }
    
	final boolean isPending(String fromUri) {
		// Null-safe, because the set is null whenever nothing is pending.
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}
	
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true when the URI is already pending, when it is cached and the file exists, or
		// when a download starts. Returns false with no map, an empty URI or when NetworkPolicy
		// disallows. A cached entry whose file has gone is downloaded again.
		if(isPending(fromUri)) {
			return true;
		}
		if(cache != null && fromUri != null && fromUri.length() > 0) {
			if(!overwrite && cache.isCached(fromUri)) {
				String cachedPath = cache.getPath(fromUri);
				
				// The map can say cached while the file has been removed outside it, so the file
				// itself is checked.
				if(new File(cachedPath).exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, cachedPath);
					return true;
				}
			}
			if(NetworkPolicy.isAllowed()) {
	            // QUEUED is set before the downloader runs; DOWNLOADING arrives later from the
	            // downloader's own broadcast.
	            cache.setStatus(fromUri, CacheItem.Status.QUEUED);
	            File cacheDir = new File(cache.getDirectory());
		        // mkdirs does nothing when the directory already exists, and its result is not
		        // checked.
		        cacheDir.mkdirs();
		        // The path is stored in the map first, so the TO_PATH extra is read back from the
		        // map.
		        String toPath = cache.createPath(fromUri);

		        cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
                intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", cache.getPath(fromUri));
		        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", autoplay);
                // Tags the download with its map so the receiver can tell whether a reply belongs
                // to the open map or has to go to AudioCacheUpdater.
                intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader always receives false.
                intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();

                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Takes the foreground slot and raises the counter before the downloader starts;
                // every path that ends this download must call releaseDownload once.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPending(fromUri);
                return true;
			}
		}
		return false;
	}
	
    public final CacheItem getItem(String fromUri) {
    	// Returns CacheItem.empty() instead of null when there is no map.
    	return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }
    
    public final void setDownloaded(String fromUri, boolean isReady) {
    	if(cache != null) {
			cache.setDownloaded(fromUri, isReady);
    	}
    }
    
    public final void setStatus(String fromUri, CacheItem.Status status) {
    	if(cache != null) {
			cache.setStatus(fromUri, status);
    	}
    }
    
    public final void setPosition(String fromUri, int position) {
    	if(cache != null) {
			cache.setPosition(fromUri, position);
    	}
    }
    
    
    public final void setDuration(String fromUri, int duration, CacheItem.Status status) {
    	if(cache != null) {
			cache.setDuration(fromUri, duration, status);
    	}
    }
    
    public final boolean deleteDownload(String fromUri) {
    	// Returns false when there is no map, the URI is empty, the network policy disallows or
    	// the URI is not cached. Otherwise it returns true even though the deletion runs later and
    	// may fail, in which case an ERROR broadcast reports it.
    	if(cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkPolicy.isAllowed() || !cache.isCached(fromUri)) {
    		return false;
    	}
    	String toPath = cache.getPath(fromUri);
    	
    	// An empty stored path changes nothing, yet the call still returns true.
    	if(toPath == null || toPath.length() <= 0) {
    	} else {
        	File file = new File(toPath);
        	
            if(file.exists()) {
            	// On success the entry is kept but marked not downloaded and READY, and DELETED is
            	// broadcast with the captured URI and path.
            	new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onComplete(boolean success) {
						if(success) {
				        	cache.setDownloaded(fromUri, false);
						    cache.setStatus(fromUri, CacheItem.Status.READY);
						    broadcastDeleted(fromUri, toPath);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}
            	}).execute(toPath);
            } else {
            	// The file is already gone, so the flags are reset directly and no DELETED
            	// broadcast is sent.
            	cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
            }
    	}
    	return true;
    }
    
    public final void cancelDownload(String fromUri) {
    	if(cache != null && fromUri != null && fromUri.length() > 0) {
    		// Only QUEUED or DOWNLOADING items can be cancelled. The downloader answers with a
    		// CANCELLED broadcast, which is where the foreground count is released.
    		CacheItem.Status status = cache.getStatus(fromUri);

		    if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
		    	Intent intent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

		    	intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
		    	intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TIMESTAMP", System.currentTimeMillis());
		        intent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUDIO_CACHE_FILENAME", currentFilename);
		    	startService(intent);
		    }
    	}
    }
    
    // Broadcasts

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Each broadcast below is local to the app and carries CATEGORY_DEFAULT so the filters
        // registered in onCreate style can match it.
        Intent broadcast = new Intent();
        
        broadcast.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastStatus(String cacheKey, CacheItem.Status status) {
        Intent broadcast = new Intent();
        
        broadcast.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, and the item key goes in FILE rather than FROM_URI.
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.STATUS", status.name());
	    broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Error without details: same action as broadcastErrorMessage, with FILE set to an empty
     * string and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	private void startUpdater(String sourceFilename, String fromUri, String toPath, Intent intent) {
		// Records a finished download in a map other than the open one; nothing happens if the
		// source name, URI or path is empty.
		if(sourceFilename == null || sourceFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
			return;
		}
        Intent updateIntent = new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        
        if(intent != null) {
            // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, so the
            // updater's reply can fire autoplay; the three extras below then name the map, key and
            // path.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUDIO_CACHE_FILENAME", sourceFilename);
        updateIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.KEY", fromUri);
        updateIntent.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, updateIntent);
	}
	
	// Receivers
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles loader outcomes. A normal load counts only for the load in flight, or for
			// the open file on LOADED; a merge load is told apart by the echoed MERGE_AND_DELETE
			// extra.
			String action = intent.getAction();

	        if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	        	if(filename != null && filename.length() > 0) {
	        		// A successful merge stamps the change time so the merged map is saved later;
	        		// a failed merge sends nothing.
	        		if(intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.MERGE_AND_DELETE", false)) {
	        			if(mergeAndDelete(filename)) {
	        				lastChangeTime = System.currentTimeMillis();
	        				broadcastLoaded(filename);
	        			}
	        		} else if(filename.equals(currentFilename)) {
		        		switchCache(filename, true);
		        		if(filename.equals(pendingFilename)) {
		        			pendingFilename = "";
		        		}
	                	// Stamped so the next saveIfChanged writes the merged result.
	                	lastChangeTime = System.currentTimeMillis();
		            	broadcastLoaded(filename);
		            	loadingFilename = "";
		            }
	        	}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	        	if(filename != null && filename.equals(loadingFilename)) {
	        		broadcastCancelled(filename);
	            	loadingFilename = "";
	        	}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	    		// A missing merge source is flagged so mergeCache skips it later; a missing normal
	    		// load is reported as a generic error.
	    		if(intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.MERGE_AND_DELETE", false)) {
	    			markNotFound(AudioCacheService.this, filename);
	    		} else {
		        	if(filename != null && filename.equals(loadingFilename)) {
		        		broadcastError();
		            	loadingFilename = "";
		        	}
	    		}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	    		// Errors from merge loads are ignored; only the tracked normal load reports one.
	    		if(!intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.MERGE_AND_DELETE", false)) {
		        	if(filename != null && filename.equals(loadingFilename)) {
		        		broadcastError();
		            	loadingFilename = "";
		        	}
	    		}
	        }
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each outcome acts only for the save in flight. It clears the marker and then starts
			// any deferred load, so a load never runs against a half-written file of the same
			// flow.
			String action = intent.getAction();

	        if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	        	if(filename != null && filename.equals(savingFilename)) {
		        	// The echoed start time of the save; a missing extra gives 0, which leaves any
		        	// recorded change counting as unsaved.
		        	lastSaveTime = intent.getLongExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TIMESTAMP", 0L);
		        	broadcastManager.sendBroadcast(new Intent("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME", filename));
	            	savingFilename = "";
	        		if(pendingFilename != null && pendingFilename.length() > 0) {
	        			loadFile(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	        	if(filename != null && filename.equals(savingFilename)) {
	        		broadcastCancelled(filename);
	            	savingFilename = "";
	        		if(pendingFilename != null && pendingFilename.length() > 0) {
	        			loadFile(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FILENAME");

	        	if(filename != null && filename.equals(savingFilename)) {
	        		broadcastError();
	            	savingFilename = "";
	        		if(pendingFilename != null && pendingFilename.length() > 0) {
	        			loadFile(pendingFilename);
	        			pendingFilename = "";
	        		}
	        	}
	        }
		}
	}
	
	/**
	 * Returns the part after the last '/' or, when there is none, after the last backslash. For
	 * example, /a/b/song.mp3 gives song.mp3, C:\x\y.mp3 gives y.mp3, plain gives plain and null
	 * gives an empty string.
	 */
	static String fileNameOf(String path) {
		if(path == null) {
			return "";
		}
    	int pos = path.lastIndexOf('/');
    	
        if(pos < 0) {
        	pos = path.lastIndexOf('\\');
        }
        if(pos >= 0) {
        	path = path.substring(pos + 1);
        }
        return path;
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles AudioCacheUpdater replies for downloads finished under a map that was not
			// open. SAVED fires autoplay and broadcasts DOWNLOADED; every outcome releases the
			// foreground count once if the URI is still pending.
			String action = intent.getAction();
			
	        if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.KEY");
				
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				String toPath = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", false);
				
    			if(autoplay) {
    				PendingIntent autoplayIntent = intent.getParcelableExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT");
    	            
    	            if(autoplayIntent != null) {
    	                try {
    	                    // A cancelled PendingIntent is ignored; the download itself still
    	                    // counts as done.
    	                    autoplayIntent.send();
    	                } catch(PendingIntent.CanceledException e) {
    	                }
    	            }
    			}
				// Releasing only for pending URIs keeps the counter from dropping for a download
				// that was already released or never counted here.
				if(isPending(fromUri)) {
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					releaseDownload();
				} else {
					broadcastDownloaded(fromUri, toPath);
				}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.KEY");
				
				if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					removePending(fromUri);
					releaseDownload();
				}
	        } else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.KEY");
				
				if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					removePending(fromUri);
					releaseDownload();
				}
	        }
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// isCurrent tells whether the download was tagged with the open file. Events for other
			// files still update the open map when it holds the URI.
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = (filename != null && filename.equals(currentFilename));

		    if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH");
					
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Tracks downloads started elsewhere too, but without raising activeDownloads.
					addPending(fromUri);
					Intent broadcast = new Intent();

					broadcast.setAction("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(broadcast);
				}
        	}
        	if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0) {
	    			if(isCurrent || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH");
						boolean autoplay = intent.getBooleanExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY", false);
						boolean isPending;
						
	                    // Marks the item downloaded before announcing it, so listeners reading the
	                    // map see the file as present.
	                    cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if(autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.AUTOPLAY_INTENT");
				            
				            if(autoplayIntent != null) {
				                try {
				                    autoplayIntent.send();
				                } catch(PendingIntent.CanceledException e) {
				                }
				            }
						}
        				// Checked before removePending clears it, so the count is released only
        				// for a download counted here or one belonging to the open file.
        				isPending = (isCurrent || isPending(fromUri));
						removePending(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if(isPending) {
							releaseDownload();
						}
					}
	    			// A download tagged with another file goes to AudioCacheUpdater for that
	    			// file's map, even when the open map was also updated above.
	    			if(!isCurrent) {
						String toPath = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH");
	    				
		    			startUpdater(filename, fromUri, toPath, intent);
					}
				}
        	} else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
				    long progressBytes = intent.getLongExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.PROGRESS_BYTES", 0L);
				    long totalBytes = intent.getLongExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TOTAL_BYTES", 0L);
				    String toPath = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.TO_PATH");
				    Notification notification;
				    String name;
					
				    if(toPath != null) {
				        name = fileNameOf(toPath);
				    } else {
				        name = "";
				    }
				    // Byte counts are narrowed to int for setProgress, so values beyond 2147483647
				    // do not survive the cast. The same notification id is updated in place.
				    notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
				    notificationManager.notify(R.id.audio_download_notification, notification);
				}
        	} else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    // The item is marked CANCELLED, and the foreground count is released for an
                    // open-file or pending download.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrent || isPending(fromUri)) {
                    	removePending(fromUri);
                    	releaseDownload();
                    }
				}
        	} else if("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.FROM_URI");
				
				if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
    				String errorMessage = intent.getStringExtra("com.welbenex.lagudolananjawaterlengkapterbaruterbaik.extra.ERROR_MESSAGE");

    				// A non-empty downloader message is passed on with the URI; otherwise the
    				// generic error is sent. The count is then released as for a cancellation.
    				if(errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
        		        broadcastError();
                    }
                    if(isCurrent || isPending(fromUri)) {
                    	removePending(fromUri);
                    	releaseDownload();
                    }
				}
        	}
		}
	}
}
