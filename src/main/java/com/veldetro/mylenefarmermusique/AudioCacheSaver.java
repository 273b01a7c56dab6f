/*
 * Runs on a foreground worker thread. It looks up the map that AudioCacheService's registry holds
 * under the name and rewrites the file from it, so the file gets the in-memory state of that
 * moment.
 */
package com.veldetro.mylenefarmermusique;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that cache file in the foreground, and answers
 * SAVED; ERROR when writing fails, CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends ForegroundIntentService {
    private static final String BROADCAST_PREFIX = "com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        // Notification id 2; AudioCacheUpdater uses 3.
        super("AudioCacheSaver", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";

        if (map == null) {
            // No registered map means nothing to write, and the file on disk is left as it is.
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(fileName));
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        final Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
