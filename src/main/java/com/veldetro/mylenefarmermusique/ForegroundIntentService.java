/*
 * Subclasses supply a notification id and onHandleIntent. Each start command calls startForeground
 * before IntentService queues the intent, since a service started with startForegroundService must
 * do so promptly.
 */
package com.veldetro.mylenefarmermusique;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService started with startForegroundService: it enters the foreground at once, on the
 * "audio_cache" channel that AudioCacheService creates, and leaves it when it stops.
 */
public abstract class ForegroundIntentService extends IntentService {
    private final int notificationId;

    protected ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());

        return super.onStartCommand(intent, flags, startId);
    }
}
