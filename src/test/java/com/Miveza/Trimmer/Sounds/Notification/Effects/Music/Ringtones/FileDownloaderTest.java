/*
 * Drives real downloads from a locally served URI through FileDownloader. It checks the files
 * written, the names chosen, the notifications shown and the broadcasts sent. Each started
 * FileDownloader handles one intent per run, so tests run each queued download with runNext and
 * wait for its broadcast.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileDownloaderTest extends ServiceTestBase {
    private static final byte[] TONE = "tone bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * The different lengths let the two files be told apart by content.
     */
    private static final byte[] BELL = "bell bytes, longer".getBytes(StandardCharsets.UTF_8);

    @Test
    public void downloadsTwoUrisIntoTheCache() throws Exception {
        String first = serve("/a/tone.mp3", 200, "audio/mpeg", TONE);
        String second = serve("/b/tone.mp3", 200, "audio/mpeg", BELL);
        assertTrue(service.downloadItem(first));
        // Both URIs end in tone.mp3, and the first item already holds that name, so newFileName
        // gives the second item tone-1.mp3.
        assertTrue(service.downloadItem(second));
        runNext(FileDownloader.class);
        idleUntil(() -> received("DOWNLOADED").size() == 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // During the first download, the progress notification shows the item's file name.
        assertEquals("tone.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        runNext(FileDownloader.class);
        idleUntil(() -> received("DOWNLOADED").size() == 2);
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals("tone-1.mp3", service.getItemFileName(second));
        assertEquals(new File(service.getCacheDirectory(), "tone-1.mp3").getPath(), service.getItemPath(second));
        assertTrue(service.isItemPresent(first));
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getItemPath(first)).toPath()));
        assertArrayEquals(BELL, Files.readAllBytes(new File(service.getItemPath(second)).toPath()));
        // With nothing left to download, the service is expected to have left the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void aCachedUriIsAnnouncedNotDownloaded() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", TONE);
        download(uri, CacheItem.Status.DOWNLOADED);
        // An item that is already downloaded is not fetched again. downloadItem still returns
        // true, but only ALREADY_IN_CACHE is broadcast, carrying the item's path.
        assertTrue(service.downloadItem(uri));
        idleUntil(() -> received("ALREADY_IN_CACHE").size() == 1);
        assertEquals(service.getItemPath(uri), received("ALREADY_IN_CACHE").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoplaySendsTheIntentOnceTheFileIsIn() throws Exception {
        String uri = serve("/tone.mp3", 200, "audio/mpeg", TONE);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY together with an AUTOPLAY_INTENT is expected to send that PendingIntent exactly
        // once after the download.
        command(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        runNext(FileDownloader.class);
        idleUntil(() -> received("DOWNLOADED").size() == 1);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
    }

    @Test
    public void failuresLeaveTheItemInError() throws Exception {
        String missing = serve("/missing.mp3", 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8));
        String page = serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        // missing fails on its 404 status as "HTTP 404". page is served as text/html with a
        // charset parameter, which FileDownloader compares as plain text/html and is expected to
        // refuse.
        download(missing, CacheItem.Status.ERROR);
        download(page, CacheItem.Status.ERROR);
        idleUntil(() -> received("ERROR").size() == 2);
        // fail removes whatever is at TO_PATH, so no partial page is left behind.
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void stoppingTheDownloaderCancelsTheTransfer() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        String uri = serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice TONE, 20 bytes, but only the first 10 bytes are sent
            // before the handler blocks on the latch for up to 10 seconds.
            exchange.sendResponseHeaders(200, 2 * TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
                out.flush();
                stopped.await(10, TimeUnit.SECONDS);
                out.write(TONE);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(service.downloadItem(uri));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // Waiting until bytes reach the file makes sure the copy loop is running before the stop.
        idleUntil(() -> new File(service.getItemPath(uri)).length() > 0);
        // destroy runs onDestroy, which sets cancelled. Releasing the latch then lets the blocked
        // read return, so the loop sees the flag, the file is deleted and CANCELLED is reported.
        downloader.destroy();
        stopped.countDown();
        idleUntil(() -> service.getItem(uri).getStatus() == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }
}
