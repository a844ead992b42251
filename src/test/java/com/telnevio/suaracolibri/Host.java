package com.telnevio.suaracolibri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start runner: a fresh process (the app's statics
 * cleared), services created and started for the intents the app sends, AudioCacheService bound,
 * and services destroyed once they stop themselves. It can also serve stubs/audio over HTTP on the
 * port the playlist names, as python3 -m http.server does.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;
    final AudioCacheService cacheService;
    private HttpServer server;
    /** Pause between 512-byte chunks of a served file, for a download slow enough to cancel. */
    volatile long chunkDelayMillis;

    Host() {
        Audioplayer_1588575289_598292c0b9_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlistLoaded(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        cacheService = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Runs started services and the main looper until the condition holds; fails after 10 s. */
    void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Service service = service(classOf(intent));
                if (service == cacheService && intent.getAction() == null) {
                    continue; // Robolectric lists bindService's intent among the started ones
                }
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A service that called stopSelf(), or stopSelf(id) with its last start id, is destroyed. */
    private void destroyStopped() {
        services.values().removeIf(service -> {
            ShadowService shadow = shadowOf(service);
            if (service == cacheService || !shadow.isStoppedBySelf()) {
                return false;
            }
            int id = shadow.getStopSelfId();
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            if (id != 0 && !Integer.valueOf(id).equals(lastStartIds.get(service))) {
                return false;
            }
            service.onDestroy();
            return true;
        });
    }

    /** Records the app's local broadcasts named prefix + name, with the category they carry. */
    void record(List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** Serves stubs/audio on the playlist's port: files by name, "/" as an HTML listing. */
    void serveAudio() throws IOException {
        int port = new URL(app.getResources().getStringArray(R.array.playlist_files)[0]).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File("stubs/audio", name);
            byte[] body = name.isEmpty() ? "<html><body>audio</body></html>".getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.getResponseHeaders().set("Content-Type", name.isEmpty() ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; body != null && offset < body.length; offset += 512) {
                    out.write(body, offset, Math.min(512, body.length - offset));
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away, as a cancelled download does
            }
        });
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }
}
