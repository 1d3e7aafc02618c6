/*
 * Records a finished download in a cache file other than the current one, on the IntentService
 * worker thread and in the foreground. The map comes from the in-memory registry, or else from the
 * file through AudioCacheLoader.read, or else is a new empty map of the default size. It is
 * edited, then written back with AudioCacheSaver.write, and never registered.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a
 * download that finished after the service moved to another cache file, then broadcasts SAVED
 * (or ERROR) with every extra of its intent. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            map = AudioCacheLoader.read(this, filename);
        }
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        // Only the file name is kept, because AudioCacheMap.getPath rebuilds the full path from
        // its own directory. If KEY is new and the map is already full, this first edit drops the
        // least recently used item and deletes its downloaded file.
        map.setFileName(key, new File(intent.getStringExtra(PREFIX + "extra.PATH")).getName());
        map.setDownloaded(key, true);
        boolean saved = AudioCacheSaver.write(this, filename, map);
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        // Echoing every extra lets receivers match the result to KEY, PATH and the cache file.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
