/*
 * Robolectric base for AudioCacheService tests. Before each test it records every AudioCache
 * broadcast, starts the service with action START and keeps the controller. Tests then send
 * further actions through command, run the worker services the service queues with runNext, and
 * poll with idleUntil while the main looper drains. A loopback HTTP server is created on the first
 * serve call, stands in for remote files and is stopped after the test.
 */
package com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService as an app does (action START), records the service's broadcasts and
 * plays the Android host's part for the workers that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String PREFIX = "com.Miveza.Trimmer.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * Each suffix becomes an action the recorder accepts, so a broadcast whose suffix is not
     * listed here is never recorded and received returns nothing for it.
     */
    static final String[] EVENTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    private HttpServer server;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() {
        IntentFilter filter = new IntentFilter();
        for (String event : EVENTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        // Intents that carry DEFAULT still match this filter, and intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        app.startService(action("START"));
        // app.startService only queues the intent in the shadow application. Taking it back with
        // getNextStartedService and running create and then onStartCommand with startId 1 is what
        // runs the service. It also removes that intent from the queue, so runNext sees only
        // starts made after this.
        controller = Robolectric.buildService(AudioCacheService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
    }

    Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + name);
    }

    /**
     * Starts the running service with intent, as startService does.
     */
    void command(Intent intent) {
        app.startService(intent);
        // Every later command reports startId 2, however many are sent.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    /**
     * LocalBroadcastManager is one for the whole run, so the receivers of this test leave it.
     */
    @After
    public void stopService() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        if (server != null) {
            server.stop(0);
        }
    }

    List<Intent> received(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches the full action exactly and keeps arrival order; the result is a new list,
            // empty when nothing matched.
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + event)) {
                found.add(intent);
            }
        }
        return found;
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The ten-second limit is wall-clock time. Each pass first idles the main looper, so work
        // posted there from background threads runs before the condition is checked. If the
        // condition already holds after the first idle, the method returns without sleeping.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Runs the next service that was started, which must be of the given class, as the host would.
     */
    <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        // A worker started out of the expected order fails the test here instead of being run as
        // the wrong class.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * Serves a handler on 127.0.0.1 and gives its address.
     */
    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 takes any free port; the port actually bound is read back when the address is
            // built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each path gets its own context on the one shared server.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, int code, String mimeType, byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", mimeType);
            // With the JDK server, a length of 0 means a chunked response of unknown length, so an
            // empty body is sent chunked.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Downloads uri through the service and the FileDownloader it starts, then waits for status.
     */
    void download(String uri, CacheItem.Status status) throws InterruptedException {
        // The wait ends once the item reaches the given status, or fails the test after ten
        // seconds.
        assertTrue(service.downloadItem(uri));
        runNext(FileDownloader.class);
        idleUntil(() -> service.getItem(uri).getStatus() == status);
    }
}
