/*
 * Runs on a foreground worker thread and applies a finished download to a named cache file. When a
 * map is registered under the name, it is updated in place, so memory and file agree. Otherwise
 * the file is read, changed and written back.
 */
package com.veldetro.mylenefarmermusique;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not loaded, in the foreground: KEY is marked
 * stored at PATH in the map registered under the file's name, or else in the file as read, and the
 * file is written. Answers SAVED, or ERROR when the file can't be read or written, with the
 * request's extras.
 */
public class AudioCacheUpdater extends ForegroundIntentService {
    private static final String BROADCAST_PREFIX = "com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.veldetro.mylenefarmermusique.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.veldetro.mylenefarmermusique.extra.KEY");
        String result = "SAVED";

        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so the answer is
                // ERROR and nothing is written.
                map = AudioCacheMap.readFrom(file);
            }

            // setFlag creates the item when the key is new, so getItem below returns that live
            // item rather than a throwaway empty one.
            map.setFlag(key, true);
            map.setPath(key, intent.getStringExtra("com.veldetro.mylenefarmermusique.extra.PATH"));
            // Set on the item itself: the map's status listener speaks for the map in use only
            map.getItem(key).status = CacheItem.CacheStatus.DOWNLOADED;
            map.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        final Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras ride along, so a receiver gets the file name, KEY and PATH back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
