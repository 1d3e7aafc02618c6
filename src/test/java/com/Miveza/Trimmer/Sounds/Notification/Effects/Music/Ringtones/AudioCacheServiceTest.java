/*
 * Exercises the service's binder, item edits, status notifications, connectivity check, deletes
 * and capacity eviction against a started service. It relies on ServiceTestBase helpers that serve
 * content, send commands and wait for local broadcasts. Each test drives the service directly or
 * by command intents, then checks both the service's answers and the broadcasts it sent.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends ServiceTestBase {
    private static final byte[] TONE = "tone bytes".getBytes(StandardCharsets.UTF_8);

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void bindHandsOutTheService() {
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());
        binder.getService().setItemIndex("content://tones/a", 3);
        assertTrue(service.hasItem("content://tones/a"));
    }

    @Test
    public void statusChangesReachBroadcastAndListener() throws InterruptedException {
        List<String> heard = new ArrayList<>();
        service.setCacheStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
        service.setItemStatus("content://tones/a", CacheItem.Status.QUEUED);
        // The broadcast is waited for before its extras are read, and the listener is expected to
        // have heard the same change.
        idleUntil(() -> received("STATUS_CHANGE").size() == 1);
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals("content://tones/a", change.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(List.of("content://tones/a QUEUED"), heard);
    }

    @Test
    public void offlineStartsNoDownload() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", TONE);
        // EXTRA_NO_CONNECTIVITY set to true makes ConnectionChecker report no connection, and the
        // wait covers the receiver running.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idleUntil(() -> !ConnectionChecker.isAvailable());
        // While offline, downloadItem returns false, starts no FileDownloader and puts up no
        // foreground notification.
        assertFalse(service.downloadItem(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A broadcast without the extra restores the connection, after which the same download is
        // accepted.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(ConnectionChecker::isAvailable);
        assertTrue(service.downloadItem(uri));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void itemEditsAndQueries() throws InterruptedException {
        String key = "content://tones/a";
        assertFalse(service.hasItem(key));
        assertEquals("", service.getItemPath(key));
        service.setItemIndex(key, 4);
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.Status.QUEUED);
        service.setItemStatusAt(key, 7, CacheItem.Status.DOWNLOADING);
        // Repeating DOWNLOADING with a new index changes the index to 8 but not the status. Only
        // QUEUED and DOWNLOADING are announced, giving two STATUS_CHANGE broadcasts.
        service.setItemStatusAt(key, 8, CacheItem.Status.DOWNLOADING);
        assertTrue(service.hasItem(key));
        assertTrue(service.isItemPresent(key));
        assertEquals(8, service.getItem(key).getIndex());
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(key).getStatus());
        // No download happened, so the item has no file name and the empty string comes back.
        assertEquals("", service.getItemFileName(key));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath(), service.getCacheDirectory());
        idleUntil(() -> true);
        assertEquals(2, received("STATUS_CHANGE").size());
        assertEquals("DOWNLOADING", received("STATUS_CHANGE").get(1).getStringExtra(PREFIX + "extra.STATUS"));
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedItem() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", TONE);
        download(uri, CacheItem.Status.DOWNLOADED);
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());
        command(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        idleUntil(() -> received("DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(service.isItemPresent(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).getStatus());
        assertEquals(file.getPath(), received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        // Not downloaded any more: nothing to delete.
        assertFalse(service.deleteItem(uri));
    }

    @Test
    public void deleteOfAMissingFileOnlyUnflagsTheItem() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", TONE);
        download(uri, CacheItem.Status.DOWNLOADED);
        // The file is removed behind the service's back. deleteItem still returns true and clears
        // the downloaded flag, but with the file already gone no DELETED broadcast is expected.
        assertTrue(new File(service.getItemPath(uri)).delete());
        assertTrue(service.deleteItem(uri));
        assertFalse(service.isItemPresent(uri));
        idleUntil(() -> true);
        assertTrue(received("DELETED").isEmpty());
    }

    @Test
    public void addingBeyondCapacityDropsTheLeastRecentlyUsedItem() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", TONE);
        download(uri, CacheItem.Status.DOWNLOADED);
        File file = new File(service.getItemPath(uri));
        // With defaultCacheSize N, uri plus keys 1 to N-1 fill the map to exactly N items, with
        // uri the least recently used.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemIndex("content://tones/" + i, i);
        }
        assertTrue(service.hasItem(uri));
        // Key N+1 makes add drop the head of the order, which is uri, and key 1 becomes the oldest
        // survivor. The downloaded file of uri is then deleted by FileDeleteTask, and the test
        // expects a DELETED broadcast carrying uri as FROM_URI.
        service.setItemIndex("content://tones/last", 0);
        assertFalse(service.hasItem(uri));
        assertTrue(service.hasItem("content://tones/1"));
        idleUntil(() -> received("DELETED").size() == 1);
        assertFalse(file.exists());
        assertEquals(uri, received("DELETED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
