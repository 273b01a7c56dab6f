/*
 * Lets a client in the same process work with the cache file in use by audio URL. It can read and
 * change items, start or queue downloads, delete cached audio, and follow status changes through
 * one listener at a time. The tests reach it by binding to AudioCacheService, which implements it.
 */
package com.veldetro.mylenefarmermusique;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: the items of the cache file in use, downloads
 * into the cache and deletion of cached files.
 */
public interface AudioCacheController {
    /**
     * Told of every status change of an item of the cache in use.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean hasItem(String key);

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean isStored);

    void updateProgress(String key, int progress);

    boolean isStored(String key);

    String getCachePath(String key);

    boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent intent);

    boolean queueDownload(String url);

    /**
     * Answers false for a key whose audio is not stored. Answers true once a delete of a stored
     * key has begun, even when that delete later fails and is broadcast as ERROR.
     */
    boolean deleteCached(String key);

    /**
     * A null listener stops the calls.
     */
    void setStatusListener(StatusListener listener);
}
