/*
 * Persists the cache map registered under a file name into app-private storage on the
 * IntentService worker thread, running in the foreground with the notification from notification.
 * The map is looked up in AudioCacheService, serialized by write, and the outcome is broadcast
 * locally together with FILENAME. AudioCacheUpdater reuses NOTIFICATION_ID, notification and
 * write.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name, then broadcasts SAVED, or ERROR when there is no map or the write fails. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * AudioCacheUpdater uses the same id, so both workers occupy one notification slot.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entered before any lookup or disk work, so the notification is up for the whole write.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // When no map is registered nothing is written, and the result is ERROR rather than an
        // empty file.
        boolean saved = map != null && write(this, filename, map);
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification that the cache file workers show while they run in the foreground.
     */
    static Notification notification(Context context) {
        // Built on the audio_cache channel, which the tests expect the service to have created.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_sys_download).build();
    }

    static boolean write(Context context, String filename, AudioCacheMap map) {
        // MODE_PRIVATE replaces any earlier file of that name. Serialization goes through
        // AudioCacheMap.writeObject, which holds the map's lock while writing.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
