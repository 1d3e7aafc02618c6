/*
 * Fetches one URL per intent on the IntentService worker thread, streams the body into a file, and
 * broadcasts each stage locally with the requester's extras attached. onHandleIntent checks the
 * HTTP status and the MIME type before writing, then copies in 8 KB chunks while polling the
 * cancelled flag, which onDestroy sets from the main thread. Every failure goes through fail,
 * which removes the file at TO_PATH before sending ERROR.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED through LocalBroadcastManager. Each broadcast carries every extra
 * of the intent it answers. Stopping the service cancels the transfer under way.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.extra.";
    private static final String BROADCAST = "com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.";

    /**
     * Only ever set to true, because an instance handles intents only until it is destroyed.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        report(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails with a message such as "HTTP 404".
            if (code < 200 || code > 299) {
                fail(intent, file, "HTTP " + code);
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the comparison, so "text/html; charset=utf-8" is
            // checked as "text/html". A missing Content-Type or a missing list lets the body
            // through.
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim())) {
                fail(intent, file, "Unacceptable MIME type " + mimeType);
                return;
            }
            // This is -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before every read, so a cancel takes effect after at most
                // one more chunk. The loop also ends when read returns -1 at end of stream.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS is sent per chunk. A 20000-byte body read through the 8192-byte
                    // buffer yields at least three broadcasts, with done ending at 20000, and more
                    // when reads return fewer bytes.
                    sendBroadcast(intent, new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked after both streams are closed, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                report(intent, "CANCELLED");
            } else {
                report(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also catches a malformed FROM_URI and failed connects or reads, all reported with
            // the exception's text.
            fail(intent, file, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(Intent intent, File file, String message) {
        file.delete();
        sendBroadcast(intent, new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void report(Intent intent, String event) {
        sendBroadcast(intent, new Intent(BROADCAST + event));
    }

    private void sendBroadcast(Intent intent, Intent broadcast) {
        // Every broadcast carries the request's extras, so receivers can tell which FROM_URI and
        // TO_PATH it concerns.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
