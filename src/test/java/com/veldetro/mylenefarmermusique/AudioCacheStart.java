/*
 * Lets a run from the command line show the whole cache flow: the file loads or ends in error,
 * every URL is queued, the run waits for the downloads to settle, and the cache is saved.
 * Everything is printed from the broadcasts Host recorded.
 */
package com.veldetro.mylenefarmermusique;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * The start: runs AudioCacheService in Robolectric, the stand-in for the phone, on the cache file
 * in -Dcache and the audio URLs in -Durls (comma separated). It binds to the service, selects the
 * cache file, downloads each URL through the controller, saves, and prints every AudioCache
 * broadcast and then the saved cache file. Only -Dtest=AudioCacheStart runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    @Test
    public void run() throws Exception {
        final String cache = System.getProperty("cache", "songs.cache");
        // With no -Durls, "".split(",") gives one empty string, so a single queueDownload call is
        // made with an empty URL.
        final String[] urls = System.getProperty("urls", "").split(",");
        final Host host = new Host();
        final AudioCacheService service = host.bind();

        service.switchToFile(cache, false);
        // A cache file that does not exist yet ends in ERROR, and the run goes on with an empty
        // map.
        host.until(() -> host.seen("LOADED").size() + host.seen("ERROR").size() > 0);
        for (String url : urls) {
            System.out.println("queueDownload " + url + ": " + service.queueDownload(url));
        }
        // Waits until no URL is QUEUED or DOWNLOADING. A URL that never got an item reads as READY
        // through the empty item, so it cannot hold the wait up.
        host.until(() -> {
            for (String url : urls) {
                final CacheItem.CacheStatus status = service.getItem(url).status;
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });
        // Earlier saves may already have been broadcast, so the wait is for one more SAVED than
        // counted here.
        final int saves = host.seen("SAVED").size();
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        host.until(() -> host.seen("SAVED").size() > saves);

        for (Intent broadcast : host.broadcasts) {
            // Strips Host.PREFIX from the action and shortens each extra key to its last dotted
            // part, so "com.veldetro.mylenefarmermusique.extra.PROGRESS_BYTES" prints as
            // PROGRESS_BYTES.
            final StringBuilder line = new StringBuilder(broadcast.getAction().substring(Host.PREFIX.length()));
            for (String key : broadcast.getExtras().keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(broadcast.getExtras().get(key));
            }
            System.out.println(line);
        }
        System.out.println("Cache file " + service.getFileStreamPath(cache) + ":");
        System.out.print(new String(Files.readAllBytes(service.getFileStreamPath(cache).toPath())));
        host.stop();
    }
}
