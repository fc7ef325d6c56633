/*
 * Keeps an in-memory map of audio URIs to cache entries for one current cache file, runs
 * downloads, loads and saves in helper services, and relays their results as local broadcasts.
 * Clients either bind to it through ServiceBinder or start it with an intent whose action selects
 * save, load, download or delete. FileDownloader results update item status in cacheMap, and each
 * status change fires itemListener, which stamps lastChangedTime and broadcasts STATUS_CHANGE.
 * AudioCacheSaver and AudioCacheLoader receive only a file name and reach the map through the
 * static cacheMaps registry. The saving and loading names block a repeat request for a name
 * already in flight. When activeDownloads falls to 0, the service saves any unsaved changes and
 * leaves the foreground.
 */
package com.renrofen.sholawatnabilengkap;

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
 * Service that provides audio cache management.
 */

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Both are wall-clock millis. A change counts as unsaved while lastChangedTime is later than
     * lastSavedTime, which is set only when a SAVED broadcast matches savingFileName, to the time
     * that save started (savingStartTime).
     */
    private long lastChangedTime = 0;
    private long lastSavedTime = 0;
    private long savingStartTime = 0;
    /**
     * Each holds the name of the file whose save or load is in flight, and a matching result
     * broadcast resets it to "". While it is set, startSaver or startLoader ignores a request for
     * the same name. A request for a different name replaces it, so the earlier job's result no
     * longer matches.
     */
    private String savingFileName, loadingFileName;
    /**
     * This registry is shared by every instance and is created on the first put. startSaver
     * registers the map here and sends only the file name in its intent, so the map reaches other
     * components through this lookup.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * The receivers are non-null only while registered. onCreate and onDestroy test for null, so
     * registering or unregistering twice does nothing.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * This is set in onCreate. PROGRESS broadcasts use it to repost the download notification.
     */
    private NotificationManager notificationManager = null;
    /**
     * The builder is created lazily and reused, so each progress update rebuilds the same
     * notification instead of a new one.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * This counts downloads that keep the service in the foreground. Every decrement clamps it at
     * 0, and reaching 0 triggers stopForeground, and saveIfChanged when a download ended.
     */
    private int activeDownloads = 0;
    /**
     * Holds the URIs with a download in flight. It is set back to null whenever its last element
     * is removed, and isDownloading treats null as empty.
     */
    private Set<String> downloadingUris = null;

    /**
     * This is assigned in onCreate, and every broadcast the service sends or receives goes through
     * it, so all traffic stays inside this process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the name of the cache file that cacheMap belongs to, and is "" until switchCurrentFile
     * runs. SAVE_CACHE and LOAD_CACHE fall back to it when no name is given. Downloads carry it so
     * their results can be matched later.
     */
    String currentFileName = "";
    /**
     * Holds a file to load once the current save ends. Each saver result starts a loader for it,
     * and startLoader clears it when it starts that same name itself.
     */
    private String pendingFileName = "";

    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast, or into an ERROR broadcast
     * whose message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String uri, String pathname, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, pathname);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(
                        R.string.unable_to_delete_file, pathname));
            }
		}
	};
    /**
     * This map is built before onCreate runs, with no status listener yet. onCreate attaches
     * itemListener to it, or replaces it when it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * This optional extra listener is called after the STATUS_CHANGE broadcast; null means nobody
	 * else is told.
	 */
	private CacheListener.ItemStatusListener listener = null;

    /**
     * Every status change marks the cache as unsaved, so a later saveIfChanged writes it. It
     * broadcasts the status as its enum name, with the item key in the FILE extra.
     */
    private CacheListener.ItemStatusListener itemListener = new CacheListener.ItemStatusListener() {
        public final void onStatusChanged(String key, CacheItem.Status newStatus) {
            AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.renrofen.sholawatnabilengkap.extra.STATUS", newStatus.name());
            broadcast.putExtra("com.renrofen.sholawatnabilengkap.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, newStatus);
            }
        }
    };

	/**
	 * A null or empty name is ignored. A null map removes the name's entry, so putCacheMap("a",
	 * null) unregisters "a". The registry is created on the first call with a name, even if that
	 * call passes a null map.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (map != null) {
				cacheMaps.put(filename, map);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or for a name
	 * that was never registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			map = cacheMaps.get(filename);
		}

		return map;
	}

	/**
	 * Reads the boolean key "notfound_" + filename from the private "AudioCacheService"
	 * preferences. It is false when unset or for an empty name. The name must not be null, because
	 * length() is called before any check.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean value = false;

		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				value = preferences.getBoolean("notfound_" + filename, false);
			}
		}

		return value;
	}
	
	/**
	 * Stores true under the same key isNotFound reads. apply() writes to disk in the background,
	 * while the in-memory value changes at once. Nothing here ever resets the key to false.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

    /**
     * For example, a change at 1000 followed by a save that started at 1200 and succeeded gives
     * lastSavedTime 1200, so this returns false. Another change at 1300 makes it true again.
     */
    private boolean hasChangedSinceSave() {
		return (lastChangedTime > lastSavedTime);
	}

    /**
     * Saves under currentFileName only when there are unsaved changes. startSaver ignores an empty
     * name, so nothing is saved before a file has become current.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Registers the map under the name, because the saver gets only the name in its intent. It
     * then records the name and start time for the SAVED handler and starts AudioCacheSaver as a
     * foreground service. A null map, an empty name or a save already running for that name makes
     * it do nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
        	if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME", filename);
                savingFileName = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
        	}
        }
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. setOnlyAlertOnce keeps
     * progress reposts silent, and setOngoing keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a URI twice, as download and the DOWNLOADING handler
     * both do, leaves one entry.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) downloadingUris = new ArraySet<>();
        downloadingUris.add(uri);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that are not
     * tied to one item.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Saves whatever the current map holds, whether or not it changed. The ONLY_IF_CHANGED check
     * is left to the caller in onStartCommand.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Does nothing when cacheMap is null, which is the case after onDestroy.
     */
    final public void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }

    }

    /**
     * Does nothing when cacheMap is null. Otherwise setStatus fires itemListener whenever it is
     * attached, which marks the cache unsaved and broadcasts STATUS_CHANGE.
     */
    final public void setItemStatus(String key, CacheItem.Status newStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, newStatus);
        }

    }

    /**
     * Tells clients that a URI now sits at its local path.
     */
    final void broadcastDownloaded(String uri, String pathname) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH", pathname);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * If no map is registered for the name, it creates an empty map, registers it and starts the
     * loader to fill it from disk. Otherwise it takes over the registered map, attaches both
     * listeners and, when merge is set, calls merge on it with the previous map. For example,
     * switching from "a" to a registered "b" with merge set leaves b's map, merged with a's, as
     * current, and currentFileName becomes "b".
     */
    final void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.itemListener;
            putCacheMap(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.itemListener;
            if (merge) {
                if (this.cacheMap != null && map != this.cacheMap) {
                    map.merge(this.cacheMap);
                }
            }

            this.cacheMap = map;
        }

        this.currentFileName = filename;
    }

    /**
     * Returns true when the URI is already downloading, which leaves the counter unchanged. It
     * also returns true when the cached file exists, which broadcasts ALREADY_IN_CACHE, and when a
     * download is started. It returns false when there is no map, the URI is empty, or no network
     * is available. Only the started path leaves activeDownloads raised, and a later result
     * broadcast lowers it again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isDownloading(uri)) {
            return true;
        } else {
            NotificationCompat.Builder builder = this.getNotificationBuilder();
            Notification notification = builder.setContentText("").build();
            ++this.activeDownloads;
            // The service goes foreground before the checks below; the paths that start no download
            // lower the counter again and, at 0, take the notification down.
            this.startForeground(R.id.audio_download_notification, notification);
            if (this.cacheMap != null && uri != null && uri.length() > 0) {
                // The cache record alone is not trusted: if the file behind it is gone, the code
                // goes on and downloads it again.
                if (!overwrite && this.cacheMap.isCached(uri)) {
                    String path = this.cacheMap.getFilePath(uri);
                    if ((new File(path)).exists()) {
                        this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                        Intent alreadyCachedIntent = new Intent();
                        alreadyCachedIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyCachedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI", uri);
                        alreadyCachedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH", path);
                        this.localBroadcastManager.sendBroadcast(alreadyCachedIntent);
                        --this.activeDownloads;
                        if (this.activeDownloads <= 0) {
                            this.activeDownloads = 0;
                            this.stopForeground(true);
                        }
                        return true;
                    }
                }

                // Without a network no downloader is started, and the code falls through to the
                // failure path below.
                if (NetworkChecker.isAvailable()) {
                    // The QUEUED status fires itemListener, so clients see the item queued before
                    // the download starts.
                    this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // A fresh path is created and stored in the map on every download, and the
                    // intent reads it back from the map.
                    String pathname = this.cacheMap.createFilePath(uri);
                    this.cacheMap.setFilePath(uri, pathname);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI", uri);
                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that was current when it started, so the
                    // receivers can tell later whether its result belongs to the current file.
                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    downloaderIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.OVERWRITE", false);
                    // Responses of type text/html are listed as unacceptable, so an HTML page is
                    // not stored as audio.
                    ArrayList<String> mimeBlackList = new ArrayList<>();
                    mimeBlackList.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.renrofen.sholawatnabilengkap.extra.UNACCEPTABLE_MIME_TYPES", mimeBlackList);
                    this.startService(downloaderIntent);
                    // The URI is tracked only after the downloader has been started, and the
                    // result handlers remove it again.
                    this.addDownloading(uri);
                    return true;
                }
            }

            // Every path that started no download ends here and undoes the increment made above.
            --this.activeDownloads;
            if (this.activeDownloads <= 0) {
                this.activeDownloads = 0;
                this.stopForeground(true);
            }
            return false;
        }
    }

    /**
     * Starts AudioCacheLoader unless a load of the same name is already in flight. Clearing a
     * matching pendingFileName keeps the saver handlers from starting the same load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
        	if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME", filename);
                loadingFileName = filename;
                this.startService(intent);
                if (filename.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
        	}
        }
    }

    final void broadcastDeleted(String uri, String pathname) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH", pathname);
        this.localBroadcastManager.sendBroadcast(deletedIntent);

    }

    final public void setItemFlag(String key, boolean isDownloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, isDownloaded);
        }

    }

    /**
     * Unlike broadcastError, this one carries a message, with the item URI in the FILE extra.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * False for a null URI or while nothing is downloading.
     */
    final boolean isDownloading(String uri) {
        return (this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri));
    }

    /**
     * Downloads with the defaults: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    final public boolean startDownload(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty or the URI is not cached, and true
     * otherwise. If the file exists, FileDeleteTask removes it and its callback resets the entry
     * and broadcasts the result later. If the file is already gone, the entry is reset at once
     * with no broadcast. If the path is empty, nothing changes.
     */
    @Override
    final public boolean deleteCached(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (!this.cacheMap.isCached(uri)) {
                return false;
            } else {
                final String pathname = this.cacheMap.getFilePath(uri);
                if (pathname != null && pathname.length() > 0) {
                    if ((new File(pathname)).exists()) {
                        FileDeleteTask deleteTask = new
                                FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    public final void onDeleteFinished(boolean didDelete) {
                                        if (didDelete) {
                                            AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                            AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                            AudioCacheService.this.broadcastDeleted(uri, pathname);
                                        } else {
                                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, pathname));
                                        }

                                    }
                                });
                        deleteTask.execute(pathname);
                        return true;
                    }

                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                }

                return true;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Falls back to CacheItem.empty() rather than null when there is no map.
     */
    @Override
    final public CacheItem getItem(String key) {
        CacheItem item;
        if (this.cacheMap != null) {
            item = this.cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    @Override
    final public boolean hasEntry(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasEntry(uri);
        }
        return false;
    }
    
    @Override
    final public boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }
    
    /**
     * Returns "" rather than null when there is no map.
     */
    @Override
    final public String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Tells clients that the cache for this file name is now in memory.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel and current map, then registers the four result receivers.
     * On Android O and later the channel must exist before startForeground posts on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = this.getString(R.string.audio_manager_notification_channel);
            // The channel uses IMPORTANCE_LOW, and with no badge, lights or vibration, the
            // download notification shows quietly. VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        
    	if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
        	this.cacheMap = new AudioCacheMap(mapListener);
    	}
    	this.cacheMap.statusListener = this.itemListener;

    	// These receivers are registered through LocalBroadcastManager, so only broadcasts sent
    	// inside this process reach them.
    	if (this.downloaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.downloaderReceiver = new FileDownloaderReceiver();
	    	this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
    	}

    	if (this.saverReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.SAVED");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	this.saverReceiver = new AudioCacheSaverReceiver();
        	this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        	// The saving name starts as "" so the equals checks in the SAVED handler compare
        	// against a real value.
        	this.savingFileName = "";
    	}

    	if (this.loaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.LOADED");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.CANCELLED");
	    	filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.loaderReceiver = new AudioCacheLoaderReceiver();
	    	this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
	    	this.loadingFileName = "";
    	}

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }
    
    /**
     * Unregisters the receivers first, so no result handler runs during or after teardown. It then
     * saves any unsaved changes, which registers the map so the saver can still reach it. Last, it
     * detaches the map's listeners so the map no longer calls back into this service.
     */
    @Override
    public void onDestroy() {
    	if (this.downloaderReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
    		this.downloaderReceiver = null;
    	}
    	
    	if (this.saverReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
    		this.saverReceiver = null;
    		this.savingFileName = "";
    	}

    	if (this.loaderReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
    		this.loaderReceiver = null;
    		this.loadingFileName = "";
    	}

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
    	if (this.cacheMap != null) {
    		this.cacheMap.statusListener = null;
    		this.cacheMap.deleteListener = null;
    	}
    	this.cacheMap = null;

        super.onDestroy();
    }

    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
    	return true;
    }

    /**
     * The action chooses the work. START only brings the service up, SET_ITEM is ignored, and
     * unknown actions are ignored. START_NOT_STICKY means the system does not restart the service
     * if it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	String action = intent.getAction();
    	if (!action.equals("com.renrofen.sholawatnabilengkap.AudioCache.action.START")) {
            if (action.equals("com.renrofen.sholawatnabilengkap.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                // With no file name in the intent, the current file is used. If that is also
                // empty, startSaver gets an empty name and does nothing.
                if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }

                // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
                // Without it, the save always runs.
                if (!intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.renrofen.sholawatnabilengkap.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    filename = this.currentFileName;
                }

                // With no name given, this loads the current file. A load already in flight for
                // that name makes startLoader ignore the request.
                this.startLoader(filename);
            } else if (!action.equals("com.renrofen.sholawatnabilengkap.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.renrofen.sholawatnabilengkap.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY_INTENT");
                    this.download(uri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.renrofen.sholawatnabilengkap.AudioCache.action.DELETE")) {
                    String uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                    this.deleteCached(uri);
                }
            }
        }

		return START_NOT_STICKY;
	}


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache file that is not
     * current. SAVED fires the autoplay intent when asked and always broadcasts DOWNLOADED. It
     * lowers the counter only if the key was tracked as downloading.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if ("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
              String key = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.KEY");
              if (key != null && key.length() > 0) {
                  String path = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.PATH");
                  if (intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY", false)) {
                      PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY_INTENT");
                      if (autoplayIntent != null) {
                          try {
                              // A cancelled PendingIntent only means nothing starts playing, so
                              // the exception is dropped.
                              autoplayIntent.send();
                          } catch (PendingIntent.CanceledException e) {
                          }
                      }
                  }

                  if (AudioCacheService.this.isDownloading(key)) {
                      if (AudioCacheService.this.downloadingUris != null) {
                          AudioCacheService.this.downloadingUris.remove(key);
                          if (AudioCacheService.this.downloadingUris.isEmpty()) {
                              AudioCacheService.this.downloadingUris = null;
                          }
                      }

                      AudioCacheService.this.broadcastDownloaded(key, path);

                      // When this was the last active download, the service saves any unsaved
                      // changes before it leaves the foreground.
                      --AudioCacheService.this.activeDownloads;
                      if (AudioCacheService.this.activeDownloads <= 0) {
                          AudioCacheService.this.activeDownloads = 0;
                          AudioCacheService.this.saveIfChanged();
                          AudioCacheService.this.stopForeground(true);
                      }
                  } else {
                      AudioCacheService.this.broadcastDownloaded(key, path);
                  }
              }

              return;
          } else if ("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
              String key = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.KEY");
              if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                  if (AudioCacheService.this.downloadingUris != null) {
                      AudioCacheService.this.downloadingUris.remove(key);
                      if (AudioCacheService.this.downloadingUris.isEmpty()) {
                          AudioCacheService.this.downloadingUris = null;
                      }
                  }

                  --AudioCacheService.this.activeDownloads;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                      AudioCacheService.this.activeDownloads = 0;
                      AudioCacheService.this.saveIfChanged();
                      AudioCacheService.this.stopForeground(true);
                  }
              }

              return;
          } else if ("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
              String key = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.KEY");
              if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                  if (AudioCacheService.this.downloadingUris != null) {
                      AudioCacheService.this.downloadingUris.remove(key);
                      if (AudioCacheService.this.downloadingUris.isEmpty()) {
                          AudioCacheService.this.downloadingUris = null;
                      }
                  }

                  --AudioCacheService.this.activeDownloads;
                  if (AudioCacheService.this.activeDownloads <= 0) {
                      AudioCacheService.this.activeDownloads = 0;
                      AudioCacheService.this.saveIfChanged();
                      AudioCacheService.this.stopForeground(true);
                  }
              }

          }
        }
    }

    /**
     * Receives FileDownloader results for downloads of any cache file. isCurrentFile compares the
     * file each download was tagged with against currentFileName. A result for another file is
     * still applied to cacheMap when the map has an entry for that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(AudioCacheService.this.currentFileName));
            String uri;
            String pathname;
            if ("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Progress from a download that belongs to neither the current file nor the
                    // current map is ignored.
                    if (!isCurrentFile && !AudioCacheService.this.cacheMap.hasEntry(uri)) {
                        return;
                    }

                    pathname = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH");
                    // Marks the item as downloading and tracks its URI. A URI that download
                    // already added stays a single entry.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addDownloading(uri);
                    Intent audioCacheIntent = new Intent();
                    audioCacheIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.DOWNLOADING");
                    audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    audioCacheIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI", uri);
                    audioCacheIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH", pathname);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(audioCacheIntent);
                }
            }

            // A completed download sets the downloaded flag and DOWNLOADED status, fires autoplay
            // if asked, and broadcasts the result. It lowers the counter for downloads this
            // service counted.
            if ("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    boolean didDownload = true;
                    if (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(uri)) {
                        pathname = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrofen.sholawatnabilengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is computed before the URI is removed below, because after removal
                        // isDownloading would always be false.
                        didDownload = isCurrentFile || AudioCacheService.this.isDownloading(uri);
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, pathname);
                        if (didDownload) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with all of the downloader's extras, plus KEY and PATH, so that file's
                    // stored cache records it. The updater's SAVED broadcast comes back to
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        pathname = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && pathname != null && pathname.length() > 0) {
                            Intent updaterIntent = new Intent("com.renrofen.sholawatnabilengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.KEY", uri);
                            updaterIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.PATH", pathname);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

                return;
            }

            // Reposts the download notification with the downloaded and total byte counts and the
            // file name part of the path.
            if ("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !isCurrentFile && !AudioCacheService.this.cacheMap.hasEntry(uri)) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.renrofen.sholawatnabilengkap.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.renrofen.sholawatnabilengkap.extra.TOTAL_BYTES", 0L);
                pathname = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.TO_PATH");
                if (pathname == null) {
                    pathname = "";
                } else {
                    // Keeps only the last path segment, so "/music/a/song.mp3" shows as
                    // "song.mp3". If the path has no '/', a '\' separator is tried instead.
                    int pos = pathname.lastIndexOf('/');
                    if (pos < 0) {
                        pos = pathname.lastIndexOf('\\');
                    }

                    if (pos >= 0) {
                        pathname = pathname.substring(pos + 1);
                    }
                }

                NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                Notification notification = builder.setContentText(pathname).setProgress((int)totalBytes, (int)progressBytes, false).build();

                // Posting under the same id that startForeground used replaces the foreground
                // notification in place.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // Marks the item cancelled and, for a counted download, stops tracking it and lowers
            // the counter.
            if ("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Marks the item as failed and forwards an ERROR broadcast, using the downloader's
            // message when there is one. A counted download is then released the same way as a
            // cancelled one.
            if ("com.renrofen.sholawatnabilengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || AudioCacheService.this.cacheMap.hasEntry(uri))) {
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (isCurrentFile || AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. Each is acted on only when it matches the in-flight load
     * or the current file, except for MERGE_AND_DELETE loads, which fold another file's cache into
     * the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The loaded file, if it is not the current one and is registered, is merged
                    // with the current map and takes its place under currentFileName. Its file on
                    // disk is deleted in the background and marked not found, and its registry
                    // entry is removed.
                    if (intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.MERGE_AND_DELETE", false)) {
                        boolean didDelete = false;
                        if (!filename.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.itemListener;
                                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    map.merge(AudioCacheService.this.cacheMap);
                                }

                                AudioCacheService.this.cacheMap = map;
                                putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the cache file is deleted from.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    	@Override
											public final void onDeleteFinished(boolean didDelete) {
                                        }
                                    })).execute(pathname);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                // The registry cannot be null here, because getCacheMap just
                                // returned a map from it.
                                cacheMaps.remove(filename);

                                didDelete = true;
                            }
                        }

                        if (didDelete) {
                            // Marking the merged map as changed means the next saveIfChanged
                            // writes the merged entries into the current file.
                            AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }

                        return;
                    }

                    // A plain LOADED broadcast is acted on only for the current cache file; for
                    // another file it only frees loadingFileName.
                    if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // Because the loader wrote this file's map into the registry,
                        // switchCurrentFile takes that map over and merges the previous one into
                        // it.
                        AudioCacheService.this.switchCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }

                        // The freshly loaded map counts as unsaved, so the next saveIfChanged
                        // writes it back.
                        AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    } else if (filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.loadingFileName = "";
                    }
                }

                return;
            }

            // A cancellation matters only for the load in flight, and clients are told through a
            // CANCELLED broadcast.
            if ("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }

                return;
            }

            // For a MERGE_AND_DELETE load, a missing file is only recorded as not found. For the
            // in-flight load, clients get a generic ERROR broadcast.
            if ("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }

                return;
            }

            // Errors from MERGE_AND_DELETE loads are ignored. Otherwise only the in-flight load is
            // reported and released.
            if ("com.renrofen.sholawatnabilengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (!intent.getBooleanExtra("com.renrofen.sholawatnabilengkap.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results. Each acts only when the file name matches savingFileName.
     * Every outcome clears that name and then starts any pending load, so a load queued behind a
     * save begins only after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // The save counts from when it started, so hasChangedSinceSave turns false only
                    // after the saver reports success, and changes made meanwhile stay unsaved.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
                    Intent audioCacheIntent = new Intent();
                    audioCacheIntent.setAction("com.renrofen.sholawatnabilengkap.AudioCache.broadcast.SAVED");
                    audioCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    audioCacheIntent.putExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(audioCacheIntent);
                    AudioCacheService.this.savingFileName = "";
                    // The pending load starts only now, after the save has finished, so the loader
                    // does not run while the save is still writing.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            }

            // A cancelled save leaves lastSavedTime unchanged, so the changes still count as
            // unsaved.
            if ("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

                return;
            } else if ("com.renrofen.sholawatnabilengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.renrofen.sholawatnabilengkap.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

        }
    }
}
