/*
 * Runs on the IntentService worker thread, one request at a time. It resolves the name in the
 * app's files folder and parses that file into a new AudioCacheMap. It publishes the map in
 * AudioCacheService's static registry under the same name, and only then broadcasts the result
 * locally, so a receiver of LOADED finds the map already registered.
 */
package com.veldetro.mylenefarmermusique;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME off the main thread, registers its map with
 * AudioCacheService, and answers LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * can't be read. Each answer carries the name and the merge flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final File file = getFileStreamPath(fileName);
        String result = "LOADED";

        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Nothing is registered when parsing fails, so an ERROR answer never comes with a
                // half-read map.
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFrom(file));
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        final Intent answer = new Intent(BROADCAST_PREFIX + result);
        // An intent matches a filter only if every category on it appears in that filter, so
        // receivers must list CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
