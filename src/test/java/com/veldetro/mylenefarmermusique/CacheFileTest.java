/*
 * Checks the cache-file lifecycle. Switching files loads asynchronously, a missing or malformed
 * file ends in ERROR, and stopping saves changes. Saved entries survive a restart through the
 * static registry. It also covers merge-and-delete of another file and a load that waits for a
 * running save of the same file.
 */
package com.veldetro.mylenefarmermusique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Writes raw cache lines into the files folder, where getFileStreamPath resolves the loader's
     * and saver's names.
     */
    private File cacheFile(String name, String lines) throws Exception {
        final File file = host.app.getFileStreamPath(name);
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A one-byte audio file whose deletion the merge test watches.
     */
    private File audioFile(String name) throws Exception {
        final File file = new File(host.app.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1});
        return file;
    }

    @Test
    public void selectingAFileLoadsItsEntriesAndAMissingFileEndsInError() throws Exception {
        cacheFile("select.cache", "http://h/a.mp3\ttrue\tDOWNLOADED\t/music/a.mp3\n");

        host.service.switchToFile("select.cache", false);
        // switchToFile does not load synchronously: the item is absent until LOADED arrives.
        assertFalse(host.service.hasItem("http://h/a.mp3"));
        assertTrue(host.until(() -> host.seen("LOADED").size() == 1));
        assertTrue(host.service.isStored("http://h/a.mp3"));
        assertEquals("/music/a.mp3", host.service.getCachePath("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.service.getItem("http://h/a.mp3").status);

        // A missing file ends in ERROR, and the previous file's entries are gone from the map in
        // use.
        host.service.switchToFile("missing.cache", false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == 1));
        assertFalse(host.service.hasItem("http://h/a.mp3"));
        // "no fields" has no tab, so it splits into one field and readFrom throws IOException.
        cacheFile("unreadable.cache", "no fields\n");
        host.service.switchToFile("unreadable.cache", false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == 2));
    }

    @Test
    public void leavingSavesWhatChanged() throws Exception {
        // The file does not exist, so this ends in ERROR with an empty map. The status change
        // below is what leaves something to save.
        host.service.switchToFile("leave.cache", false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == 1));
        host.service.setItemStatus("k", CacheItem.CacheStatus.QUEUED);

        // Stopping the host saves the changed map, so the file appears.
        host.stop();
        assertTrue(host.until(() -> host.app.getFileStreamPath("leave.cache").exists()));
        // A fresh Host so that tearDown has one to stop.
        host = new Host();
    }

    @Test
    public void savedEntriesComeBackAfterARestart() throws Exception {
        host.service.switchToFile("saved.cache", false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == 1));
        // CANCELLED and the stored flag both go through the file; progress would not.
        host.service.setItemStatus("k", CacheItem.CacheStatus.CANCELLED);
        host.service.setItemFlag("k", true);

        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertTrue(host.until(() -> host.seen("SAVED").size() == 1));
        // Right after a save nothing has changed, so EXTRA_ONLY_IF_CHANGED starts no service.
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Without a file name, ACTION_LOAD_CACHE reloads the file in use.
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertTrue(host.until(() -> host.seen("LOADED").size() == 1));

        // A new service finds the entries in the file, loaded ahead of the switch
        host.stop();
        // The registry is static and outlives the stopped service, so it is cleared to force the
        // new service to read the file.
        AudioCacheService.putCacheMap("saved.cache", null);
        host = new Host();
        // Loading with a file name registers the map before the switch. switchToFile then uses it
        // at once, which is why the checks below need no wait.
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.cache"));
        assertTrue(host.until(() -> AudioCacheService.getCacheMap("saved.cache") != null));
        host.service.switchToFile("saved.cache", false);
        assertTrue(host.service.isStored("k"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.service.getItem("k").status);
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFileAndFlagsIt() throws Exception {
        final File oldCopy = audioFile("old.mp3");
        final File newCopy = audioFile("new.mp3");
        // other.cache holds b, c at the old copy and d, all stored. main.cache holds a unstored, c
        // stored at the new copy and d queued but unstored.
        final File other = cacheFile("other.cache", "b\ttrue\tDOWNLOADED\t/b.mp3\n"
                + "c\ttrue\tDOWNLOADED\t" + oldCopy + "\n"
                + "d\ttrue\tDOWNLOADED\t/d.mp3\n");
        host.service.switchToFile("main.cache", false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == 1));
        host.service.setItemStatus("a", CacheItem.CacheStatus.READY);
        host.service.setItemFlag("c", true);
        host.service.currentMap.setPath("c", newCopy.getPath());
        host.service.setItemStatus("d", CacheItem.CacheStatus.QUEUED);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        // A merge-and-delete load removes the other file once it is joined.
        assertTrue(host.until(() -> host.seen("LOADED").size() == 1 && !other.exists()));
        // a is kept, b is added, and d's stored entry replaces the queued unstored one.
        assertTrue(host.service.hasItem("a") && host.service.isStored("b") && host.service.isStored("d"));
        // The file that the current map's copy supersedes is deleted
        assertEquals(newCopy.getPath(), host.service.getCachePath("c"));
        assertFalse(oldCopy.exists());
        // The DELETED broadcast names the superseded path.
        assertEquals(oldCopy.getPath(), host.seen("DELETED").get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The other file is flagged as not found and its map leaves the registry.
        assertTrue(AudioCacheService.hasNotFoundFlag(host.app, "other.cache"));
        assertNull(AudioCacheService.getCacheMap("other.cache"));

        // A missing file is only flagged
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "gone.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        assertTrue(host.until(() -> AudioCacheService.hasNotFoundFlag(host.app, "gone.cache")));

        // The current file is not merged into itself
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertTrue(host.until(() -> host.seen("SAVED").size() == 1));
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "main.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        // The last started service stops by itself. The file stays, gets no flag, and no LOADED or
        // ERROR beyond the earlier ones is seen.
        assertTrue(host.until(() -> shadowOf(host.started.get(host.started.size() - 1).get()).isStoppedBySelf()));
        host.until(() -> true);
        assertTrue(host.app.getFileStreamPath("main.cache").exists());
        assertFalse(AudioCacheService.hasNotFoundFlag(host.app, "main.cache"));
        assertEquals(1, host.seen("LOADED").size());
        assertEquals(1, host.seen("ERROR").size());
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        host.service.switchToFile("busy.cache", false);
        assertTrue(host.until(() -> host.seen("ERROR").size() == 1));
        host.service.setItemFlag("k", true);

        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        // The load is held while the save runs: only one service has been started.
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        assertTrue(host.until(() -> host.seen("LOADED").size() == 1));
        // SAVED comes before LOADED, and k is still stored after the reload, so the load read what
        // the save wrote.
        assertTrue(host.broadcasts.indexOf(host.seen("SAVED").get(0)) < host.broadcasts.indexOf(host.seen("LOADED").get(0)));
        assertTrue(host.service.isStored("k"));
    }
}
