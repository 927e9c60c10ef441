/*
 * Test double for the platform around the cache service. The constructor clears static fields left
 * by earlier tests and registers a receiver that records every local broadcast of the given
 * actions. service creates at most one instance per class, and pump runs the main looper and
 * delivers each started-service intent to that instance. await repeats pump until a condition
 * holds, and count and last then read the recorded broadcasts.
 */
package com.elvovex.sholawat_merdu_offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does and Robolectric leaves out: it runs each service that the
 * app starts (one instance per class, as Android keeps it), binds AudioCacheService, and records
 * the app's local broadcasts.
 */
final class Device {

    /**
     * Prefixes of the cache service's actions and extras; tests append names such as
     * broadcast.SAVED.
     */
    static final String CACHE = "com.example.sholawat_merdu_offline.AudioCache.";
    static final String EXTRA = "com.example.sholawat_merdu_offline.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so every start command reaches the same instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Copy-on-write, so count and last iterate a stable snapshot even while the receiver adds to
     * the list.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Raised before each startCommand, so every delivery gets a new id.
     */
    private int startId;

    Device(String... actions) {
        // Robolectric keeps static fields from test to test; a new device starts with none.
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "cacheMaps");
        reset(Audioplayer_1602854864_ae5481aec0_PlaylistManager.class, "currentPlaylist");
        reset(Audioplayer_1581135533_32170e580a_PlaylistManager.class, "currentPlaylist");
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records every matching broadcast in arrival order; last relies on that order.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Sets the static field to null through reflection; a missing field fails the test with an
     * AssertionError.
     */
    private static void reset(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // Created on first use with create(), then reused for later starts and binds.
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** AudioCacheService, running and bound as Android binds it for the player. */
    AudioCacheService cacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        // Makes a bindService call for AudioCacheService connect to this instance's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Takes the device off the network. */
    void disconnect() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper and every service that was started. */
    void pump() {
        // Runs queued main-thread work first, so pending broadcasts reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists a bindService among the started services; Android starts nothing.
            if (intent.getAction() == null && intent.getExtras() == null)
                continue;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idled after each start, so work that start posts runs before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // Pumps before every check, so work that background threads post to the main looper gets
        // delivered; polls every 5 ms and fails after 20000 ms.
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a broadcast of that action and gives the last one. */
    Intent awaitBroadcast(String action) {
        // Fails through await if none arrives within its time limit.
        await(() -> count(action) > 0);
        return last(action);
    }

    long count(String action) {
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).count();
    }

    Intent last(String action) {
        // Stays null when no broadcast of that action was recorded.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }
}
