/*
 * A mutable record whose public fields AudioCacheMap reads and writes directly; a new item is
 * READY, unstored, has path "" and progress 0.
 */
package com.veldetro.mylenefarmermusique;

/**
 * State of one audio URL in a cache map: its status, whether its audio is stored, where, and how
 * far its download has come.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public boolean stored;
    public String path = "";
    public int progress;

    /**
     * A new object each call, so writes to a returned empty item reach no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
