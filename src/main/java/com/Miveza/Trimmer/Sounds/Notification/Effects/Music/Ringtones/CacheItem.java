/*
 * Holds the serializable state of one cached URI. The fields are package-private and are changed
 * through AudioCacheMap's setters, while the getters serve everyone else.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import java.io.Serializable;

/**
 * One cached URI: the name of its file in the cache directory, whether that file was downloaded,
 * its status and its index.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    Status status = Status.READY;
    /**
     * Stays -1 until setIndex or setStatusAt stores a value.
     */
    int index = -1;

    /**
     * Returns a fresh object on each call, so a caller that changes it affects no other item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public Status getStatus() {
        return status;
    }

    public int getIndex() {
        return index;
    }
}
