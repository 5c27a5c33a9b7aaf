package com.rennonor.djopus.fulloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app starts, hands the
 * screens the real services' binders, and serves the remote files on localhost:18089.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private HttpServer server;
    private int startId;

    Host() {
        // A test starts as a new process would: LocalBroadcastManager's one instance and the cache
        // registry are static, so earlier tests' screens and services would hear and share them.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("appCaches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * Serves each path's bytes with its content type; "7.html" answers a stream's stats.
     */
    Host serve(String path, String contentType, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Runs started services and the main looper until the condition holds (10 s at most).
     */
    boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    void pump() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bound services among the started ones: a bind starts nothing.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            destroyStopped();
        }
        shadowOf(Looper.getMainLooper()).idle();
        destroyStopped();
    }

    /**
     * Destroys each service that stopped itself, as Android does: at once for stopSelf(), and for
     * stopSelf(startId) only when that was its latest start. The next intent creates a new one.
     */
    private void destroyStopped() {
        services.values().removeIf(service -> {
            ShadowService shadow = shadowOf(service);
            boolean stopped = shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.getOrDefault(service, -1));
            if (stopped) service.onDestroy();
            return stopped;
        });
    }
}
