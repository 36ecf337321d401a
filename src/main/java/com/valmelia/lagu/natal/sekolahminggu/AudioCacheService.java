/*
 * Tracks which audio URLs of the selected playlist file are cached on disk, and runs the
 * background services that download audio and load, save or update the cache files. The current
 * map is cacheMap, chosen by setCurrentFile. A static registry keyed by filename holds maps across
 * instances and is how maps are handed to the saver. Work is started by intents to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their local broadcasts come back to
 * four inner receivers, which update the map and re-announce events as AudioCache broadcasts.
 * While activeDownloads is above zero the service stays in the foreground, and when it falls to
 * zero a changed map is saved.
 */
package com.valmelia.lagu.natal.sekolahminggu;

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
 * Driven by start intents through onStartCommand, or by direct calls once bound through the
 * ServiceBinder returned from onBind.
 */
public class AudioCacheService extends Service implements PlaylistSaveTask {

	/**
	 * Receives each status change after statusListener has sent its STATUS_CHANGE broadcast; when
	 * null, no forwarding happens.
	 */
	private PlaylistSaveTask.StatusListener externalListener;

	/**
	 * Counts the downloads that took the service into the foreground. One is added per started
	 * download and one is removed per DOWNLOADED, CANCELLED or ERROR result, and the count is
	 * clamped at zero. For example, two starts give 2; the first result leaves 1 and the
	 * notification stays; the second gives 0, which saves the map and stops the foreground state.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download in flight. The set is created on first add and set back to null when
	 * emptied, so null and empty both mean none are pending.
	 */
	private Set<String> pendingUrls;

	/**
	 * Assigned in onCreate; every worker result arrives and every AudioCache event leaves through
	 * it, so the broadcast helpers need onCreate to have run.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set when the saver confirms SAVED for savingFile; compared with lastChangeTime to decide
	 * whether a save is due.
	 */
	private long lastSaveTime;
	/**
	 * Filename handed to the saver and not yet answered, or "" when none; a second save of the
	 * same name is dropped until SAVED, CANCELLED or ERROR clears it.
	 */
	private String savingFile;
	/**
	 * Stamped by statusListener on each status change and by the loader receiver after a load or
	 * merge.
	 */
	private long lastChangeTime;
	/**
	 * Filename the loader is reading for selection, or "" when idle; guards startLoader against
	 * duplicate loads of one name.
	 */
	private String loadingFile;
	/**
	 * Name under which cacheMap belongs; "" until setCurrentFile first selects a file.
	 */
	private String currentFile = "";
	/**
	 * File to load once the running save finishes; the saver receiver starts it and resets this to
	 * "".
	 */
	private String pendingFile = "";
	/**
	 * Called when the last active download ends and from onDestroy, so an unchanged map is not
	 * written again.
	 */
	private void saveCurrentIfChanged() {
		if (hasPendingSave()) {
			startSaver(currentFile, cacheMap);
		}
	}
	/**
	 * Saves unconditionally, even when hasPendingSave is false.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	/**
	 * The intent carries only the filename; the map itself is left in the static registry under
	 * that name. Empty names, a null map, or a name already being saved make this a no-op, so a
	 * repeated request is dropped rather than queued.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, map);
		intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME", filename);
		// Recorded before the service starts, so a save request for the same name arriving before
		// the result is refused.
		savingFile = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts a plain load that the LOADED handler uses to select the file. It is skipped while the
	 * same name is already loading.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		// A queued load for this file is now under way, so it must not be started again after the
		// next save result.
		if (filename.equals(pendingFile)) pendingFile = "";
	}

	/**
	 * Static, so registered maps outlive any one service instance. Created lazily on the first
	 * put; before that every lookup returns null.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * A null map removes the entry, so passing null is how a filename is unregistered; an empty
	 * filename is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) return;
		if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if (map != null) caches.put(filename, map);
		else caches.remove(filename);
	}
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || caches == null) return null;
		return caches.get(filename);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set, so that the LOADED
	 * handler folds the current map into it. Names earlier marked not found, and the current file
	 * itself, are skipped. Unlike startLoader this does not set loadingFile, so it neither blocks
	 * nor is blocked by a normal load.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() <= 0) return;
		boolean notFound = false;
		final SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		// The flag is written by markNotFound under the same preferences name, so a missing file
		// is not requested again on later runs.
		if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
		if (!notFound && !filename.equals(currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME", filename);
			intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	/**
	 * The selected map. The constructor creates one, so it is non-null until onDestroy clears it;
	 * the public wrappers below check for null for that reason.
	 */
	AudioCacheMap cacheMap;
	/**
	 * With no map registered for filename, a fresh map becomes current at once and a load is
	 * started for it. With clear set, the current map's entries are merged into the map that takes
	 * over, so statuses set in the meantime are kept.
	 */
	private void selectFile(String filename, boolean clear) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			// Kept so its entries can be merged into the fresh map when clear is set.
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			// The shared EMPTY placeholder holds nothing worth merging.
			if (clear && previous != null && previous != AudioCacheMap.EMPTY) cacheMap.merge(previous);
			putCacheMap(filename, cacheMap);
			// The map is registered before loading, so a later getCacheMap for this name finds it;
			// the LOADED handler calls selectFile again with clear set.
			startLoader(filename); // load the map from its file
		} else {
			// Rebinding the listeners makes status changes on a reused map reach this service's
			// broadcasts and lastChangeTime.
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			// The identity check avoids merging a map into itself.
			if (clear && cacheMap != null && map != cacheMap) map.merge(cacheMap);
			cacheMap = map;
		}
		currentFile = filename;
	}
	/**
	 * Choosing the file already selected does nothing. Leaving a named file parks its map under
	 * that name and saves it before switching without a merge. For example, with "a" current and a
	 * call for "b": caches["a"] = map, a save of "a" starts, then selectFile("b", false).
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() <= 0) return;
		// cacheMap is null only after onDestroy; then the file is simply selected.
		if (cacheMap != null) {
			if (filename.equals(currentFile)) return;
			// no current file yet: merge the unsaved map into the selected one
			if (currentFile == null || currentFile.length() <= 0) {
				selectFile(filename, true);
				return;
			}
			putCacheMap(currentFile, cacheMap);
			saveCache(currentFile);
		}
		selectFile(filename, false);
	}

	private boolean hasPendingSave() {
		// lastChangeTime moves on every status change and every load, while lastSaveTime moves only
		// when the saver confirms SAVED. So this is true whenever the current map changed after
		// the last confirmed save.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Adding a URL that is already present changes nothing, because a set ignores duplicates.
	 */
	private void addPending(String key) {
		if (pendingUrls == null) pendingUrls = new ArraySet<String>();
		pendingUrls.add(key);
	}
	/**
	 * Null-safe on both the set and the key, so callers can pass an unchecked URL.
	 */
	final boolean isPending(String key) {
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	/**
	 * Plain download: keeps an existing cached copy, with no autoplay.
	 */
	public final boolean downloadFile(String fromUrl) {
		return startDownload(fromUrl, false, false, null);
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so each build carries whatever content text and progress were last
	 * set on it. The "audio_cache" channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}
	/**
	 * Returns true when the URL is already pending, already on disk, or its download was started.
	 * It returns false for no map, an empty URL, or unavailable storage.
	 */
	public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// Runs before the null checks; isPending itself tolerates a null URL.
		if (isPending(fromUrl)) return true;

		if (cacheMap == null || fromUrl == null || fromUrl.length() <= 0) return false;
		// An entry marked cached whose file has gone from disk falls through to a fresh download.
		if (!overwrite && cacheMap.isInCache(fromUrl)) {
			String toPath = cacheMap.getFilePath(fromUrl);
			if (new File(toPath).exists()) {
				// Clears any earlier status, and ALREADY_IN_CACHE tells listeners the path without
				// any download.
				cacheMap.setStatus(fromUrl, CacheItem.CacheState.NONE);
				Intent doneIntent = new Intent();
				doneIntent.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.ALREADY_IN_CACHE");
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", fromUrl);
				doneIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(doneIntent);
				return true;
			}
		}
		if (!CacheSettings.isStorageAvailable()) return false;

		cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
		// The mkdirs result is ignored; a directory that already exists is fine.
		new File(cacheMap.getDirectory()).mkdirs();
		String toPath = cacheMap.makeFilePath(fromUrl);
		// The path is fixed and stored before the download starts, so the map and the downloader
		// agree on where the file goes.
		cacheMap.setFilePath(fromUrl, toPath);

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// Incremented before startForeground so the count matches the foreground state; each
		// receiver decrement pairs with this one.
		++activeDownloads;
		// All downloads share one notification id, so this refreshes the single ongoing
		// notification instead of adding one per file.
		startForeground(R.id.audio_download_notification, notification);

		// Construct and configure the Intent to call the service:
		Intent dlIntent = new Intent(this, FileDownloader.class);
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", fromUrl);
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ACCEPT_HEADER", "audio/*");
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", autoplay);
		// The file that owns this download travels with it, so results arriving after
		// setCurrentFile has moved on are routed to that file via AudioCacheUpdater.
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUDIO_CACHE_FILENAME", currentFile);
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT", autoplayIntent);
		dlIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.OVERWRITE", false);
		// file types to reject
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		dlIntent.putStringArrayListExtra("com.valmelia.lagu.natal.sekolahminggu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// Start the service
		startService(dlIntent);

		// Marked pending after the service is started; until a result clears it, repeat requests
		// for the URL return true at the top.
		addPending(fromUrl);
		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status changes only when FileDownloader
	 * answers with CANCELLED, which the downloader receiver handles.
	 */
	public final void cancelDownload(String url) {
		if (cacheMap == null || url == null || url.length() <= 0) return;

		CacheItem.CacheState status = cacheMap.getStatus(url);
		if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) return;

		Intent intent = new Intent("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", url);
		intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(intent);
	}

	/**
	 * Returns false when nothing can be done. Otherwise it returns true at once while deletion may
	 * still be running: DeleteFileTask reports back later, clearing the entry and broadcasting
	 * DELETED on success or an error message on failure.
	 */
	public final boolean deleteCachedFile(final String url) {
		if (cacheMap == null || url == null || url.length() <= 0 || !CacheSettings.isStorageAvailable() || !cacheMap.isInCache(url)) return false;
		final String path = cacheMap.getFilePath(url);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				new DeleteFileTask(new DeleteFileTask.Callback() {
					@Override
					public final void onFinished(boolean result) {
						if (result) {
							cacheMap.setCached(url, false);
							cacheMap.setStatus(url, CacheItem.CacheState.NONE);
							broadcastDeleted(url, path);
						} else {
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// A file already gone needs no task, so the entry is cleared directly and no
				// DELETED broadcast is sent.
				cacheMap.setCached(url, false);
				cacheMap.setStatus(url, CacheItem.CacheState.NONE);
			}
		}
		return true;
	}

	public final CacheItem getItem(String key) {
		// Without a map, callers get CacheItem.empty() instead of null.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}
	public final boolean isTracked(String key) {
		return cacheMap != null ? cacheMap.isTracked(key) : false;
	}
	public final boolean isInCache(String key) {
		return cacheMap != null ? cacheMap.isInCache(key) : false;
	}
	public final void setCached(String key, boolean cached) {
		if (cacheMap == null) return;
		cacheMap.setCached(key, cached);
	}
	public final void setProgress(String key, int progress) {
		if (cacheMap == null) return;
		cacheMap.setProgress(key, progress);
	}
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap == null) return;
		cacheMap.setStatus(key, status);
	}
	public final String getFilePath(String key) {
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	/**
	 * Field initializers run before this body, so deleteListener is already assigned;
	 * statusListener is attached only in onCreate.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(deleteListener);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O on, a notification must name an existing channel; this low-importance
		// channel stays hidden on the lock screen, without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces the EMPTY placeholder with a map of its own, so entries are never written into
		// the placeholder.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
		// From here on, status changes stamp lastChangeTime and are broadcast.
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// No save result can be outstanding for a freshly registered receiver.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFile when no filename is given. START and
	 * SET_ITEM do no work beyond starting the service. START_NOT_STICKY keeps the system from
	 * recreating the service after it is killed unless intents are still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();
		if (action.equals("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
			if ((filename == null || filename.length() <= 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			final boolean onlyIfChanged = intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set and no change since the last confirmed save, no save
			// starts; without the flag it always saves.
			if (!onlyIfChanged || hasPendingSave()) saveCache(filename);
		} else if (action.equals("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
			if ((filename == null || filename.length() <= 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			startLoader(filename);
		} else if (action.equals("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI"), intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.OVERWRITE", false), intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false), intent.getParcelableExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.valmelia.lagu.natal.sekolahminggu.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each result carries the cache filename captured when the download started. isCurrent is true
	 * when that is still the selected file; otherwise a result is applied only if the current map
	 * tracks the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

			if ("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || cacheMap.isTracked(key)) {
						final String path = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						// Re-marks the URL as pending, so a download started elsewhere is also
						// counted as in flight.
						addPending(key);
						Intent bcast = new Intent();
						bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.DOWNLOADING");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", key);
						bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(bcast);
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (isCurrent || cacheMap.isTracked(key)) {
					final String path = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH");
					cacheMap.setCached(key, true);
					cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
					// A PendingIntent that was cancelled in the meantime is ignored, and the
					// download still counts as done.
					if (intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false)) {
				        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
					        try {
								autoplayIntent.send();
					        } catch (PendingIntent.CanceledException e) {
					        }
						}
					}
					// Computed before the URL leaves pendingUrls, because isPending would be false
					// afterwards.
					final boolean decrementActive = (isCurrent || isPending(key));
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(key, path);
					if (decrementActive) {
						--activeDownloads;
						// When the last download ends, a changed map is saved and the foreground
						// notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				// The owning file is not loaded, so AudioCacheUpdater records the download in that
				// file. Its SAVED result is handled by AudioCacheUpdaterReceiver, which finishes
				// the bookkeeping if the URL is still pending.
				if (!isCurrent) {
					final String path = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH");
					// record the download in the cache file it belongs to
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
						Intent updaterIntent = new Intent("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Carries every extra of the downloader result along, then sets the keys
						// the updater reads.
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.KEY", key);
						updaterIntent.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (isCurrent || cacheMap.isTracked(key)) {
					final long bytesRecv = intent.getLongExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TOTAL_BYTES", 0);
					String fileName = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH");
					if (fileName != null) {
						// Keeps only the last path segment, for example "/dir/song.mp3" gives
						// "song.mp3"; backslash is tried when there is no slash.
						int delimPos = fileName.lastIndexOf('/');
						if (delimPos < 0) delimPos = fileName.lastIndexOf('\\');
						if (delimPos >= 0) fileName = fileName.substring(delimPos + 1);
					} else {
						fileName = "";
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)bytesRecv, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (isCurrent || cacheMap.isTracked(key)) {
					cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
					// Only downloads this service counted are uncounted, so activeDownloads is not
					// lowered twice for one URL.
					if (isCurrent || isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (isCurrent || cacheMap.isTracked(key)) {
					cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
					final String errormsg = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is passed on with the URL; otherwise
					// a bare ERROR broadcast is sent.
					if (errormsg != null && errormsg.length() > 0) {
						broadcastErrorMessage(key, errormsg);
					} else {
						broadcastError();
					}
					if (isCurrent || isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Only results for savingFile count; stale results for other names are ignored. Each outcome
	 * frees savingFile and then starts the load queued in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A later change stamps lastChangeTime above this value, making hasPendingSave
					// true again.
					lastSaveTime = System.currentTimeMillis();
					Intent bcast = new Intent();
					bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.SAVED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bcast);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}

		}

	}

	/**
	 * Handles plain loads, which select the file, and merge loads requested by loadAndMerge.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge case: the map registered under the loaded name absorbs the current
					// map, becomes current and is registered under currentFile. The loaded file is
					// then deleted, marked not found and unregistered. When no map is registered
					// under that name, nothing merges and no LOADED is sent.
					if (intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						if (!filename.equals(currentFile)) {
							AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
							if (newMap != null) {
								newMap.deleteListener = deleteListener;
								newMap.statusListener = statusListener;
								if (newMap != cacheMap && cacheMap != null) {
									newMap.merge(cacheMap);
								}
								cacheMap = newMap;
								AudioCacheService.putCacheMap(currentFile, cacheMap);

								// the merged file is no longer needed
								File file = getFileStreamPath(filename);
								merged = true;
								if (file.exists()) {
									new DeleteFileTask(new DeleteFileTask.Callback() {
										@Override
										public void onFinished(boolean result) {
										}
									}).execute(file.getAbsolutePath());
								}

								// Keeps loadAndMerge from asking for the deleted file again.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && caches != null) caches.remove(filename);
							}
						}
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load counts only if its file is still selected; a result for a
						// file switched away from is dropped.
						if (filename.equals(currentFile)) {// ignore loaded if not selected
							// clear is set so statuses changed while the load ran are merged into
							// the selected map instead of lost.
							selectFile(filename, true);
							if (filename.equals(pendingFile)) pendingFile = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				// A merge source that is missing is marked so it is skipped next time; a missing
				// plain load is reported only if it is the file being loaded.
				if (intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME");
				// Errors on merge loads are not reported.
				if (!intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}

		}

	}

	/**
	 * Handles results of recording downloads into files that were not selected when the download
	 * finished. DOWNLOADED is broadcast on every SAVED result, and pending URLs also get their
	 * counting finished here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.KEY");
				if (key == null || key.length() <= 0) return;
				final String path = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.PATH");
				if (intent.getBooleanExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY", false)) {
			        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valmelia.lagu.natal.sekolahminggu.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
				        try {
							autoplayIntent.send();
				        } catch (PendingIntent.CanceledException e) {
				        }
					}
				}
				if (isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					broadcastDownloaded(key, path);
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.KEY");
				if (key == null || key.length() <= 0) return;
				// A URL no longer pending was already settled by the downloader receiver, so there
				// is nothing left to count.
				if (!isPending(key)) return;
				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) pendingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveCurrentIfChanged();
					stopForeground(true);
				}
			}

			if ("com.valmelia.lagu.natal.sekolahminggu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.valmelia.lagu.natal.sekolahminggu.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!isPending(key)) return;
				if (pendingUrls != null) {
					pendingUrls.remove(key);
					if (pendingUrls.isEmpty()) pendingUrls = null;
				}
				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveCurrentIfChanged();
					stopForeground(true);
				}
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cacheMap is still set, since startSaver ignores a null map.
		saveCurrentIfChanged();

		if (cacheMap != null) {
			// Detaching the listeners stops the map, which may stay in the static registry, from
			// calling back into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Reports deletions that AudioCacheMap performs itself, with the same DELETED and error
	 * broadcasts as deleteCachedFile.
	 */
	final private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String filePath, boolean result) {
			if (result) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Attached to every map that becomes current; each call stamps lastChangeTime, broadcasts
	 * STATUS_CHANGE with the state name, then informs externalListener.
	 */
	final private PlaylistSaveTask.StatusListener statusListener = new PlaylistSaveTask.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent bcast = new Intent();
			bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.STATUS_CHANGE");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.STATUS", status.name());
			bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILE", key);
			localBroadcastManager.sendBroadcast(bcast);
			if (externalListener != null) externalListener.onStatusChanged(key, status);
		}
	};

	final private static String TAG = "AudioCacheService";

	final void broadcastDownloaded(String key, String path) {
		Intent bcast = new Intent();
		bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.DOWNLOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", key);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(bcast);
	}

	final void broadcastLoaded(String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.LOADED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(bcast);
	}

	final void broadcastCancelled(String filename) {
		Intent bcast = new Intent();
		bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.CANCELLED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(bcast);
	}

	final void broadcastDeleted(String key, String path) {
		Intent bcast = new Intent();
		bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.DELETED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FROM_URI", key);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(bcast);
	}

	final void broadcastError() {
		Intent bcast = new Intent();
		bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILE", "");
		localBroadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Same ERROR action as broadcastError, but it names the URL and carries a message.
	 */
	final void broadcastErrorMessage(String key, String errormsg) {
		Intent bcast = new Intent();
		bcast.setAction("com.valmelia.lagu.natal.sekolahminggu.AudioCache.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.ERROR_MESSAGE", errormsg);
		bcast.putExtra("com.valmelia.lagu.natal.sekolahminggu.extra.FILE", key);
		localBroadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Written under the same preferences name that loadAndMerge reads; apply stores the flag
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		final SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

}
