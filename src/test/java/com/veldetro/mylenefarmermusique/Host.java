/*
 * Stands in for Android in Robolectric tests: it creates and starts AudioCacheService, records
 * every local broadcast whose action carries the service's prefix, and lets tests hand out the
 * service as a bound client would. until is the only driver, so tests call it after each action
 * and poll a condition rather than sleeping blindly.
 */
package com.veldetro.mylenefarmermusique;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part in Robolectric: creates AudioCacheService as Android does, runs each service
 * that the code starts, delivers local broadcasts and records those of AudioCacheService.
 */
final class Host {
    static final String PREFIX = "com.veldetro.mylenefarmermusique.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ServiceController<? extends Service>> started = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host() {
        final IntentFilter filter = new IntentFilter();
        // Only these action names are recorded; seen() with any other name finds nothing.
        for (String name : new String[] {"LOADED", "ERROR", "SAVED", "CANCELLED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED"}) {
            filter.addAction(PREFIX + name);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Clears any start requests made so far, so until does not start them again.
        shadowOf(app).clearStartedServices();

        controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        service = controller.get();
    }

    /** The service as a bound client gets it. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // Goes through onBind and the returned ServiceBinder, as a real client would, instead of
        // using the field directly.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    void start(Intent intent) {
        // Delivers the intent to the existing service instance instead of creating a new one.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs what is started and delivers what is sent until done holds; false after 10 s. */
    boolean until(BooleanSupplier done) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;

        while (true) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Builds each requested service by its class name and keeps its controller in
                // started, so tests can destroy it later.
                final Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                started.add(Robolectric.buildService(type, next).create().startCommand(0, 1));
            }
            // Runs what is posted to the main looper, which is where LocalBroadcastManager
            // delivers its broadcasts to the recorder.
            shadowOf(Looper.getMainLooper()).idle();

            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // The short sleep gives the server and download threads time to move on before the
            // next check.
            Thread.sleep(10);
        }
    }

    List<Intent> seen(String name) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the exact full action, and returns the intents in the order they were
            // received.
            if (intent.getAction().equals(PREFIX + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    void stop() {
        // The service is destroyed before the recorder is removed, so broadcasts it sends while
        // stopping are still recorded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
