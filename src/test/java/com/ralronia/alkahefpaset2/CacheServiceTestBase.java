/*
 * Base class for Robolectric tests of AudioCacheService: before each test it registers one local
 * receiver for all AudioCache broadcast actions and creates the service, and after each test it
 * destroys the service, unregisters the receiver and stops the HTTP server. Tests send commands
 * through command, which calls onStartCommand and then drains the main looper so broadcasts land
 * in the broadcasts list. Services the code started are queued by the shadow application and are
 * run one at a time, oldest first, by runNextWorker. broadcast then picks the latest recorded
 * intent with a given action name.
 */
package com.ralronia.alkahefpaset2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioCacheService as Android would: commands through onStartCommand, each worker it starts
 * run from the intent it was given, broadcasts delivered on the main looper. Downloads come from a
 * small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CacheServiceTestBase {
    /**
     * Prefix of extra keys; tests append the name, e.g. EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.ralronia.alkahefpaset2.extra.";
    static final String BROADCAST = "com.ralronia.alkahefpaset2.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in delivery order; delivery happens on the main looper, so entries
     * appear only after idle.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void createService() {
        IntentFilter filter = new IntentFilter();
        // Only actions listed here are recorded; a broadcast with any other action never reaches
        // broadcasts.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only create() is run; commands reach the service through command, which calls
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void destroyService() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the body under path with the given content type; returns its URL. */
    String serve(String path, String type, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back from getAddress when the
            // URL is built; one server serves every path in a test.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each call adds a context for its path, and createContext throws IllegalArgumentException
        // if that path was already served in the same test.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // An empty body becomes a 404 with length -1, which sends no body, so serve(path,
            // type, new byte[0]) makes a download fail; a non-empty body gets 200 with its exact
            // length.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void command(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Drains the main looper so broadcasts sent during the command are recorded before the
        // test asserts.
        idle();
    }

    static Intent action(String name) {
        return new Intent("com.ralronia.alkahefpaset2.AudioCache.action." + name);
    }

    /** Requests a download of url and runs the downloader it starts. */
    void download(String url) {
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        runNextWorker();
    }

    /** Runs the next service that the code started, with the intent it was started with. */
    Intent runNextWorker() {
        return runWorker(shadowOf(app).getNextStartedService());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Intent runWorker(Intent next) {
        try {
            // The worker class comes from the intent's component, so the started intent must name
            // an explicit class.
            Class workerClass = Class.forName(next.getComponent().getClassName());
            // The worker is created with its start intent, and onHandleIntent is then called on
            // the test thread, so its work finishes before this method returns.
            Object worker = Robolectric.buildService(workerClass, next).create().get();
            // onHandleIntent is protected; looking it up on IntentService still reaches the
            // subclass override through virtual dispatch.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker, next);
            if (worker instanceof AudioCacheSaver || worker instanceof AudioCacheUpdater) {
                // started with startForegroundService, so they must call startForeground
                assertNotNull(shadowOf((Service) worker).getLastForegroundNotification());
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including exceptions thrown inside onHandleIntent and wrapped
            // by invoke, fail the test.
            throw new AssertionError(e);
        }
        idle();
        return next;
    }

    /** The last AudioCache broadcast of that name, or null. */
    Intent broadcast(String name) {
        // Scanning goes on past a match so the last one wins, e.g. with two ERROR broadcasts the
        // second is returned.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
