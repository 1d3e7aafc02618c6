/*
 * Runs a background service that keeps an AudioCacheMap of audio items and their downloaded files,
 * and drives four helper services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Each helper reports back through local broadcasts to one of four inner
 * receivers. A download goes through enqueueDownload, which shows a foreground notification,
 * raises activeDownloadCount and records the URI in pendingUrls; the downloader's broadcasts then
 * update item status, the progress notification and that counter. Status changes stamp
 * lastChangeTime, and a save runs when that time is later than lastSaveTime, either when the
 * counter drops to zero or when the service is destroyed. Loads and saves are serialized through
 * savingFilename, loadingFilename and queuedFilename, and maps are shared by filename through a
 * static registry.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Filename of the active cache. Each download intent is tagged with it, and saveIfChanged
     * writes under it. It stays empty until switchCache sets it, and with an empty name
     * startSaving does nothing.
     */
    String currentFilename = "";
    /**
     * Filename of the save in progress. While it is non-empty, loadCache defers to queuedFilename,
     * and startSaving refuses a second save of the same name. onCreate, onDestroy and the saver
     * receiver reset it to "".
     */
    private String savingFilename;
    /**
     * Holds the one load deferred while a save runs. A later deferred request overwrites it, so
     * only the last one runs.
     */
    private String queuedFilename = "";
    /**
     * Used to repost the progress notification under the foreground id without calling
     * startForeground again.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so text set on it by the progress handler stays until
     * enqueueDownload resets it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per showForeground call and lowered as downloads finish, are cancelled or fail,
     * or through hideForeground when no download is started.
     * On reaching zero it is clamped to 0, a conditional save runs and the foreground notification
     * is removed.
     */
    private int activeDownloadCount;
    /**
     * Set by statusListener and after loads and merges; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when the saver reports SAVED for savingFilename.
     */
    private long lastSaveTime;
    /**
     * Taken just before the saver starts. Changes made during the save therefore stay newer than
     * the lastSaveTime it later produces.
     */
    private long saveStartTime;
    /**
     * URIs with a download started or reported DOWNLOADING. The set is created on first add and
     * set back to null whenever a removal empties it, so null and empty mean the same.
     */
    private Set<String> pendingUrls;
    /**
     * Static registry from filename to map, shared by every instance. It is created lazily by
     * putCacheMap and can outlive the service.
     */
    private static Map<String, AudioCacheMap> mapsByKey = null;
    /**
     * A single extra listener that statusListener calls after its own broadcast.
     */
    private CacheManager.CacheStatusListener externalListener;
    /**
     * The active map. onDestroy sets it to null, which is why each public accessor checks it
     * first.
     */
    AudioCacheMap cache;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so they only work after onCreate has
     * run.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver field means that receiver is registered; onCreate and onDestroy use this
     * to register and unregister each one only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the load in progress. It lets loadCache skip a duplicate request and lets the
     * loader receiver ignore replies for any other file.
     */
    private String loadingFilename;

    /**
     * Size of every map this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Instance field initializers, including deleteListener, run before this body, so the map gets
     * a non-null delete listener. Its status listener is attached only in onCreate.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
    }

    /**
     * Every call raises the counter, but the notification is posted under one fixed id, so
     * repeated calls replace the notification rather than add new ones.
     */
    private void showForeground(Notification notification) {
        ++this.activeDownloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * For example, with two downloads running the count is 2; the first hideForeground leaves 1
     * and keeps the notification, and the second reaches 0, starts a save if anything changed and
     * removes the notification. The clamp keeps extra calls from driving the count below zero.
     */
    private void hideForeground() {
        --this.activeDownloadCount;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Null or empty keys are ignored. A null map removes the entry instead, because
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (mapsByKey == null) {
                mapsByKey = new ConcurrentHashMap<>();
            }

            if (map != null) {
                mapsByKey.put(key, map);
            } else {
                mapsByKey.remove(key);
            }
        }

    }

    /**
     * Reads the flag written by markNotFound from the private preferences file; it returns false
     * for an empty key or an unset flag. The key must be non-null because its length is read
     * before any check.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + key, false);
            }
        }

        return false;
    }

    /**
     * Does nothing for an empty filename, a null map, or a filename already being saved. The map
     * is registered under the filename first, so getCacheMap(filename) returns it while the save
     * runs. A save of a different filename replaces savingFilename, and after that the saver
     * receiver accepts replies only for the newer name.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Returns null for a null or empty key, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return key != null && key.length() > 0 && mapsByKey != null ? mapsByKey.get(key) : null;
    }

    /**
     * Records that the cache file for key could not be found. apply() writes the preference
     * asynchronously, and nothing in this class sets the flag back to false.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Saves the active cache under currentFilename, but only after a status change or load since
     * the last completed save.
     */
    private void saveIfChanged() {
        if (this.hasChangedSinceSave()) {
            this.startSaving(this.currentFilename, this.cache);
        }

    }

    /**
     * Sent instead of starting a download when a requested URI is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so equal times mean clean. For example, lastChangeTime 1000 with
     * lastSaveTime 1000 gives false, and 1001 gives true.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once keep each progress update from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Being a set, a URI added twice is held once, so one removal clears it.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    /**
     * Entry point for the SAVE_CACHE action. Unlike saveIfChanged, it does not check for changes.
     */
    final void saveCache(String key) {
        this.startSaving(key, this.cache);
    }

    /**
     * Each of these item setters does nothing when the cache is null, as it is after onDestroy.
     */
    public final void setItemIndex(String key, int index) {
        if (this.cache != null) {
            this.cache.setIndex(key, index);
        }

    }

    public final void setItemStatusAt(String key, int index, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatusAt(key, index, status);
        }

    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding done in statusListener.
     */
    public final void setCacheStatusListener(CacheManager.CacheStatusListener listener) {
        this.externalListener = listener;
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }

    }

    /**
     * Reports a finished download with its source URI and local path; the receivers call it for
     * both the current file and updater results.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: if filename has no registered map, a fresh empty map is registered under it and a
     * load is started, and its contents arrive later through LOADED. Otherwise the registered map
     * gets this service's listeners and, when mergeOld is set, the previous active map's entries.
     * currentFilename changes in both cases. When the loader receiver calls this, loadingFilename
     * still equals filename, so the loadCache call inside does not start a second load.
     */
    final void switchCache(String filename, boolean mergeOld) {
        AudioCacheMap registeredCache = getCacheMap(filename);
        AudioCacheMap oldCache = this.cache;
        if (registeredCache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCacheMap(filename, this.cache);
            this.loadCache(filename);
        } else {
            registeredCache.deleteListener = this.deleteListener;
            registeredCache.statusListener = this.statusListener;
            if (mergeOld && oldCache != null && registeredCache != oldCache) {
                registeredCache.mergeFrom(oldCache);
            }

            this.cache = registeredCache;
        }

        this.currentFilename = filename;
    }

    /**
     * Returns true if the URI is already pending, if it is already cached with its file present,
     * or if a download was started. It returns false when there is no cache, the URI is null or
     * empty, or ConnectionChecker reports no connection. Every call that gets past the pending
     * check raises activeDownloadCount through showForeground; one that starts no download lowers
     * it again.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already pending returns before the counter is raised, so a repeated request
        // neither counts twice nor starts a second download.
        if (this.isPending(fromUri)) {
            return true;
        } else {
            String toPath = null;
            // startForeground needs a notification, so a placeholder with empty text is shown at
            // once; progress broadcasts later fill in the file name and bar.
            Notification placeholder = this.getNotificationBuilder().setContentText("").build();
            this.showForeground(placeholder);
            if (this.cache != null && fromUri != null && fromUri.length() > 0) {
                // With overwrite false, an item flagged as downloaded whose file still exists
                // returns early: its status becomes READY, ALREADY_IN_CACHE is broadcast and the
                // counter goes back down. If the file was removed from disk, the method goes on
                // and downloads the item again.
                if (!overwrite) {
                    if (this.cache.isDownloaded(fromUri)) {
                        toPath = this.cache.getPath(fromUri);
                        if ((new File(toPath)).exists()) {
                            this.cache.setStatus(fromUri, CacheItem.Status.READY);
                            this.broadcastAlreadyInCache(fromUri, toPath);
                            this.hideForeground();
                            return true;
                        }
                    }
                }

                // Without a connection nothing is queued, and control reaches the hideForeground
                // call at the end.
                if (ConnectionChecker.isAvailable()) {
                    this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The result of mkdirs is not checked; an existing directory is fine.
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    // The new name is stored in the map before the intent is built, so the TO_PATH
                    // extra is read back through getPath.
                    toPath = cache.newFileName(fromUri);
                    this.cache.setFileName(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", this.cache.getPath(fromUri));
                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the active cache file. If the active file has changed
                    // by the time DOWNLOADED arrives, FileDownloaderReceiver hands the result to
                    // AudioCacheUpdater.
                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(intent);
                    // The URI is recorded only after the downloader starts. The counter raised
                    // above stays up until a downloader or updater result lowers it.
                    this.addPendingUrl(fromUri);
                    return true;
                }
            }

            // Reached for a null cache, a null or empty URI, or no connection; undoes the counter
            // rise made by showForeground.
            this.hideForeground();
            return false;
        }
    }

    /**
     * Returns "" when there is no cache.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * A load already in flight for the same filename is not restarted, and one asked for while a
     * save runs waits in queuedFilename. A matching queuedFilename is cleared so the saver
     * receivers do not start it a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            // Example: loads for A and then B asked for during a save leave only B in
            // queuedFilename, and the saver receiver starts B once the save reports back.
            if (this.savingFilename != null && this.savingFilename.length() > 0) {
                this.queuedFilename = filename;
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            // Set before the loader starts, so a repeat request for the same file is skipped and
            // the loader receiver can match the reply.
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }

    }

    /**
     * Reports a deletion with the URI and the file path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets or clears the downloaded flag of an item.
     */
    public final void setItemFlag(String key, boolean isSet) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, isSet);
        }
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
     * ERROR_MESSAGE; listeners can tell the two apart by their extras.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False when the set is null, which addPendingUrl and the receivers use for "none pending".
     */
    final boolean isPending(String fromUri) {
        return this.pendingUrls != null && fromUri != null && this.pendingUrls.contains(fromUri);
    }

    /**
     * Plain download: keep an existing file, no autoplay, no autoplay intent.
     */
    public final boolean downloadItem(String fromUri) {
        return this.enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns false unless the cache exists, the URI is non-empty, ConnectionChecker reports a
     * connection and the item is flagged downloaded. Once those hold, it returns true even if the
     * path is empty or the delete later fails; the actual outcome comes through DELETED or ERROR
     * broadcasts.
     */
    public final boolean deleteItem(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0 && ConnectionChecker.isAvailable() && this.cache.isDownloaded(fromUri)) {
            final String toPath = this.cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // On success the callback clears the flag, sets status READY and broadcasts
                    // DELETED; on failure it broadcasts an error message naming the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                AudioCacheService.this.cache.setDownloaded(fromUri, false);
                                AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    // The file is already gone, so the entry is reset directly and no DELETED
                    // broadcast is sent.
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final CacheItem getItem(String key) {
        // Gives CacheItem.empty() rather than null when there is no cache.
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    /**
     * The lookups below answer false or "" when there is no cache.
     */
    public final boolean hasItem(String key) {
        return this.cache != null && this.cache.contains(key);
    }

    public final boolean isItemPresent(String key) {
        return this.cache != null && this.cache.isDownloaded(key);
    }

    public final String getItemPath(String fromUri) {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    /**
     * Reports a finished load or merge by filename.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by loader and saver cancellations; the filename says which file was affected.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent i) {
        // Returning true tells Android to call onRebind when clients bind again later.
        return true;
    }

    public void onCreate() {
        super.onCreate();
        // Must come first, because receiver registration and every broadcast helper use it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to exist before startForeground posts on it on Android O and later. Low
        // importance, no badge, lights or vibration keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared NO_CACHE sentinel, compared by reference, with a
        // fresh one.
        if (this.cache == null || this.cache == AudioCacheMap.NO_CACHE) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }

        // The map made in the constructor has no status listener yet. Attaching it here makes
        // status changes stamp lastChangeTime and broadcast STATUS_CHANGE.
        this.cache.statusListener = this.statusListener;
        IntentFilter filter;
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // With the saver receiver freshly registered, no save can be in progress, so
            // savingFilename starts empty.
            this.savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Likewise, no load is in progress once the loader receiver is freshly registered.
            this.loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }

    public void onDestroy() {
        // Each receiver is unregistered only if registered, and the save and load trackers are
        // reset with them.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Because savingFilename was just reset, this final save cannot be skipped as a duplicate
        // of a save that was still running.
        this.saveIfChanged();
        // The map can stay in the static registry after the service is gone. Its listeners are
        // inner objects that refer to this service, so they are detached here.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    /**
     * These two overrides only call the superclass.
     */
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when FILENAME is missing or empty. SET_ITEM is recognised but does nothing here, and unknown
     * actions are ignored. START_NOT_STICKY means the system does not recreate the service after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
            // Nothing more to do: the start itself brings the service up.
        } else if (action.equals("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Example: SAVE_CACHE with no FILENAME while currentFilename is "main" saves "main";
            // if both are empty, startSaving does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // Saves unless ONLY_IF_CHANGED is true and nothing has changed since the last
            // completed save.
            if (!intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            this.loadCache(filename);
        } else if (!action.equals("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                this.enqueueDownload(intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"), intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false), intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
                this.deleteItem(intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Called by AudioCacheMap with the result of a deletion: success broadcasts DELETED, and
     * failure broadcasts an error message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }

        }
    };
    /**
     * Every status change stamps lastChangeTime, which is what marks the cache as needing a save.
     * It then broadcasts STATUS_CHANGE with status.name(), so status must be non-null, and finally
     * forwards to externalListener if one is set.
     */
    private CacheManager.CacheStatusListener statusListener = new CacheManager.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fromUri, status);
            }

        }
    };

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one. KEY carries the source URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String path;
            if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                path = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                // Autoplay fires before the bookkeeping below; a cancelled PendingIntent is
                // silently skipped.
                if (intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // The counter is lowered only when the key is still pending. Otherwise the
                // download was not counted here, so DOWNLOADED is broadcast with no other change.
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloadCount--;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // CANCELLED and ERROR replies for keys that are not pending are ignored. Neither
                // outcome sends a broadcast of its own; it only clears the key and may end the
                // foreground state.
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }

                if (AudioCacheService.this.pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(key);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }

                AudioCacheService.this.activeDownloadCount--;
                if (AudioCacheService.this.activeDownloadCount <= 0) {
                    AudioCacheService.this.activeDownloadCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                    return;
                }

                if (AudioCacheService.this.pendingUrls != null) {
                    AudioCacheService.this.pendingUrls.remove(key);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                }

                AudioCacheService.this.activeDownloadCount--;
                if (AudioCacheService.this.activeDownloadCount <= 0) {
                    AudioCacheService.this.activeDownloadCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }

        }
    }

    /**
     * Handles loader replies. A plain load is accepted only for loadingFilename. A
     * merge-and-delete load folds the current map into another file's map and makes that map the
     * current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameToLoad;
            if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filenameToLoad = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filenameToLoad == null || filenameToLoad.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Example: current file "a", loaded "b". Map b receives a's entries, becomes the
                // active map and is registered as "a". The file for "b" is deleted, "b" is marked
                // not found and dropped from the registry, and the next save writes the result
                // under "a".
                if (mergeAndDelete) {
                    boolean merged = false;
                    // When the loaded file is the current one, merged stays false, nothing is
                    // changed and no LOADED is broadcast.
                    if (!filenameToLoad.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheMap mapToLoad = AudioCacheService.getCacheMap(filenameToLoad);
                        if (mapToLoad != null) {
                            merged = true;
                            mapToLoad.deleteListener = AudioCacheService.this.deleteListener;
                            mapToLoad.statusListener = AudioCacheService.this.statusListener;
                            if (mapToLoad != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                mapToLoad.mergeFrom(AudioCacheService.this.cache);
                            }

                            AudioCacheService.this.cache = mapToLoad;
                            AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                            // getFileStreamPath points into the app's private files directory; the
                            // deletion result is ignored.
                            File cacheFile = AudioCacheService.this.getFileStreamPath(filenameToLoad);
                            final String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                });
                                deleteTask.execute(path);
                            }

                            AudioCacheService.markNotFound(AudioCacheService.this, filenameToLoad);
                            if (AudioCacheService.mapsByKey != null) {
                                AudioCacheService.mapsByKey.remove(filenameToLoad);
                            }
                        }
                    }

                    if (merged) {
                        // Stamping the change time makes the merged map count as changed, so the
                        // next saveIfChanged writes it.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filenameToLoad);
                        return;
                    }
                } else if (filenameToLoad.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.switchCache(filenameToLoad, true);
                    if (filenameToLoad.equals(AudioCacheService.this.queuedFilename)) {
                        AudioCacheService.this.queuedFilename = "";
                    }

                    // switchCache may have merged the previous map's entries, so the change time
                    // is stamped and a later conditional save will write the result.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filenameToLoad);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filenameToLoad = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Only a cancellation of the load in progress is reported; any other is ignored.
                if (filenameToLoad == null || !filenameToLoad.equals(AudioCacheService.this.loadingFilename)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(filenameToLoad);
                AudioCacheService.this.loadingFilename = "";
                return;
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filenameToLoad = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete request, a missing file is only recorded in the
                // preferences flag; markNotFound itself ignores a null filename. For the load in
                // progress, a generic ERROR is broadcast and the load is cleared.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filenameToLoad);
                } else if (filenameToLoad != null && filenameToLoad.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filenameToLoad = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors from merge-and-delete requests are ignored; only the load in progress is
                // reported and cleared.
                if (!intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false) && filenameToLoad != null && filenameToLoad.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Accepts replies only for savingFilename, so replies for a superseded save are ignored. Each
     * accepted outcome clears savingFilename before starting any queued load; otherwise loadCache
     * would see a save still running and queue the load again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameToSave;
            if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // On a successful save lastSaveTime takes the time the save started, so changes
                // made while it ran still count; SAVED is rebroadcast and savingFilename is
                // cleared before any queued load starts.
                filenameToSave = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filenameToSave != null && filenameToSave.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filenameToSave);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }

                    return;
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filenameToSave = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A cancelled save is rebroadcast as CANCELLED with its filename, and an error as
                // a generic ERROR; both then release any queued load.
                if (filenameToSave == null || !filenameToSave.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(filenameToSave);
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                    AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                    AudioCacheService.this.queuedFilename = "";
                }

                return;
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filenameToSave = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filenameToSave == null || !filenameToSave.equals(AudioCacheService.this.savingFilename)) {
                    return;
                }

                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                    AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                    AudioCacheService.this.queuedFilename = "";
                }

                return;
            }

        }
    }

    /**
     * Handles downloader broadcasts. An event for a URI is acted on when its download was tagged
     * with the current cache file or when the current cache already holds that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloaderFilename = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // Whether the download was started for the cache file that is currently active
            boolean fromCurrentFile = downloaderFilename != null && downloaderFilename.equals(AudioCacheService.this.currentFilename);
            String fromUri;
            if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // Marks the item DOWNLOADING and records it as pending, so a later enqueueDownload
                // for the same URI returns without starting again. The event is then rebroadcast
                // under this service's own action.
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentFile || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // Sets the downloaded flag, then the status, then fires any autoplay
                        // intent before the bookkeeping.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URI is removed, because the removal would make
                        // isPending false.
                        boolean wasCounted = fromCurrentFile || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasCounted) {
                            AudioCacheService.this.activeDownloadCount--;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file goes to AudioCacheUpdater, which
                    // gets all of the downloader's extras plus the cache filename, KEY and PATH;
                    // its result comes back to AudioCacheUpdaterReceiver. This also runs when the
                    // block above has already handled the URI because the current cache contains
                    // it.
                    if (!fromCurrentFile) {
                        String toPath = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (downloaderFilename != null && !downloaderFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", downloaderFilename);
                            updaterIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    // Missing extras read as 0.
                    long nowBytes = intent.getLongExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // Shows only the last path segment; for example "/a/b/tone.mp3" becomes
                    // "tone.mp3". A path with no separator is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }

                        if (pos >= 0) {
                            ++pos;
                            fileName = toPath.substring(pos);
                        }
                    }

                    // The bar's maximum is totalBytes and its position nowBytes; for example
                    // 1,250,000 of 5,000,000 bytes shows a quarter-full bar. Reusing the
                    // foreground notification's id replaces that notification in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)nowBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    // The item is marked CANCELLED in any case, but the counter is lowered only
                    // for downloads tagged with the current file or still pending.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (fromCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty ERROR_MESSAGE is sent in the FILE extra of this service's ERROR
                    // broadcast, unlike broadcastErrorMessage, which puts the URI there. With no
                    // message, the generic broadcastError is used.
                    String errorMessage = intent.getStringExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // As with cancellation, only counted downloads lower the counter, and the last
                    // one to finish triggers the save and removes the notification.
                    if (fromCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}
