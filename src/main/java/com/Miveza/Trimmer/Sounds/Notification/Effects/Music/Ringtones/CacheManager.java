/*
 * Declares the callback through which AudioCacheMap reports status changes to its listener.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a cache of audio files reports to the rest of the app.
 */
public interface CacheManager {
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
