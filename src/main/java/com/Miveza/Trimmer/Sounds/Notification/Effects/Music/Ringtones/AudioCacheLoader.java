/*
 * Loads a saved cache map from app-private storage on the IntentService worker thread and reports
 * the outcome by local broadcast. onHandleIntent checks that the file exists, parses it through
 * read, and registers a parsed map with AudioCacheService before the broadcast is sent. The
 * caller's MERGE_AND_DELETE flag is passed through untouched, so the receiver decides what to do
 * with the loaded map. AudioCacheUpdater and the tests call read directly.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's file FILENAME, registers its map with AudioCacheService.putCacheMap and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. Each
 * broadcast carries FILENAME and the MERGE_AND_DELETE flag of its intent.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // FILE_NOT_FOUND is kept only when the file is absent. An existing file that read rejects
        // becomes ERROR, so receivers can tell a first run from an unreadable file.
        String event = "FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            AudioCacheMap map = read(this, filename);
            event = "ERROR";
            if (map != null) {
                AudioCacheService.putCacheMap(filename, map);
                event = "LOADED";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map saved in the app's file filename, or null when it is missing or can't be read.
     */
    static AudioCacheMap read(Context context, String filename) {
        // A failed openFileInput, a class that cannot be resolved and a file holding some other
        // type all end up as null.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
}
