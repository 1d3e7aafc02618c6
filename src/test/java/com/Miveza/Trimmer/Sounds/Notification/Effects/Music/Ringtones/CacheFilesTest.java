/*
 * Covers switching, saving, loading, merging and updating cache files through the service and its
 * workers AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, which the tests run one at a
 * time with runNext. Broadcast counts taken before each step let the helpers wait for exactly one
 * new broadcast. Files are named per test, so a file saved in one step is read back in a later
 * one.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class CacheFilesTest extends ServiceTestBase {
    private static final String FILENAME = PREFIX + "extra.FILENAME";

    /**
     * Makes filename the current cache file; it has not been saved, so the load finds nothing.
     */
    private void switchToNewFile(String filename) throws InterruptedException {
        // Counting ERROR broadcasts first means the wait succeeds only on the broadcast this
        // switch causes, however many earlier steps produced.
        int errors = received("ERROR").size();
        service.switchCache(filename, false);
        runNext(AudioCacheLoader.class);
        idleUntil(() -> received("ERROR").size() == errors + 1);
    }

    private void save(Intent intent) throws InterruptedException {
        int saved = received("SAVED").size();
        command(intent);
        runNext(AudioCacheSaver.class);
        idleUntil(() -> received("SAVED").size() == saved + 1);
    }

    @Test
    public void saveWritesTheFileOnlyIfChanged() throws InterruptedException {
        service.setItemIndex("content://tones/a", 1);
        save(action("SAVE_CACHE").putExtra(FILENAME, "save.cache"));
        assertTrue(AudioCacheLoader.read(app, "save.cache").contains("content://tones/a"));
        // Nothing has changed since the save, so with ONLY_IF_CHANGED no saver is started.
        command(action("SAVE_CACHE").putExtra(FILENAME, "save.cache").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchingLoadsASavedFile() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", "tone".getBytes(StandardCharsets.UTF_8));
        download(uri, CacheItem.Status.DOWNLOADED);
        save(action("SAVE_CACHE").putExtra(FILENAME, "first.cache"));
        switchToNewFile("second.cache");
        // The downloaded item belongs to first.cache only.
        assertFalse(service.hasItem(uri));
        // Forgotten in memory, as in a new process: the file is read again.
        AudioCacheService.putCacheMap("first.cache", null);
        service.switchCache("first.cache", false);
        runNext(AudioCacheLoader.class);
        idleUntil(() -> received("LOADED").size() == 1);
        assertTrue(service.isItemPresent(uri));
        // The file name survives serialization, so the loaded item still points at tone.mp3.
        assertEquals("tone.mp3", service.getItemFileName(uri));
        // LOAD_CACHE without FILENAME is expected to reload the current file, first.cache.
        command(action("LOAD_CACHE"));
        assertEquals("first.cache", runNext(AudioCacheLoader.class).getIntent().getStringExtra(FILENAME));
        idleUntil(() -> received("LOADED").size() == 2);
    }

    @Test
    public void aLoadWaitsForTheRunningSave() throws InterruptedException {
        switchToNewFile("wait.cache");
        service.setItemIndex("content://tones/a", 1);
        command(action("SAVE_CACHE"));
        // The saver intent is taken off the queue and not run, so the save is still pending when
        // LOAD_CACHE arrives.
        Intent saver = shadowOf(app).getNextStartedService();
        command(action("LOAD_CACHE"));
        // No loader starts while the save is pending. It is expected only after SAVED has been
        // broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        app.startService(saver);
        runNext(AudioCacheSaver.class);
        idleUntil(() -> received("SAVED").size() == 1);
        runNext(AudioCacheLoader.class);
        idleUntil(() -> received("LOADED").size() == 1);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws InterruptedException {
        service.setItemIndex("content://tones/old", 1);
        save(action("SAVE_CACHE").putExtra(FILENAME, "merge.cache"));
        switchToNewFile("current.cache");
        service.setItemIndex("content://tones/new", 2);
        // The loader is started directly with MERGE_AND_DELETE, and its LOADED broadcast carries
        // that flag. The test then expects both keys in the current map and merge.cache gone.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "merge.cache").putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        runNext(AudioCacheLoader.class);
        idleUntil(() -> !app.getFileStreamPath("merge.cache").exists());
        assertTrue(service.hasItem("content://tones/old"));
        assertTrue(service.hasItem("content://tones/new"));
        assertEquals(1, received("LOADED").size());
        assertTrue(AudioCacheService.isNotFound(app, "merge.cache"));
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", "tone".getBytes(StandardCharsets.UTF_8));
        switchToNewFile("earlier.cache");
        assertTrue(service.downloadItem(uri));
        // The downloader intent is captured while earlier.cache is current and is run only after
        // the switch to later.cache.
        Intent downloader = shadowOf(app).getNextStartedService();
        switchToNewFile("later.cache");
        app.startService(downloader);
        runNext(FileDownloader.class);
        // Finishing the download is expected to start an AudioCacheUpdater, which records the
        // download in earlier.cache and leaves the current map alone.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runNext(AudioCacheUpdater.class);
        idleUntil(() -> received("DOWNLOADED").size() == 1);
        assertTrue(AudioCacheLoader.read(app, "earlier.cache").isDownloaded(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void shutDownSavesAChangedCache() throws InterruptedException {
        switchToNewFile("shutdown.cache");
        service.setItemStatus("content://tones/a", CacheItem.Status.QUEUED);
        // Destroying the service is expected to start a saver for the changed current file.
        controller.destroy();
        runNext(AudioCacheSaver.class);
        idleUntil(() -> app.getFileStreamPath("shutdown.cache").exists());
        assertTrue(AudioCacheLoader.read(app, "shutdown.cache").contains("content://tones/a"));
    }
}
