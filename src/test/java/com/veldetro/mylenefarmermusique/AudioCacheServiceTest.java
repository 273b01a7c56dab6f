/*
 * Drives AudioCacheService through Host. It checks that the notification channel exists after
 * start, that binding hands back the service itself, and which item changes reach the listener and
 * the broadcasts. It also covers deleting a stored file, a missing file and a folder that cannot
 * be removed.
 */
package com.veldetro.mylenefarmermusique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A fresh Host per test, stopped in tearDown, so no service outlives its test.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startsAndHandsItsControllerToABoundClient() {
        // The "audio_cache" channel must exist before ForegroundIntentService subclasses post
        // their notifications.
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        final AudioCacheController controller = host.bind();
        // The controller a client gets is the service object itself.
        assertSame(host.service, controller);
    }

    @Test
    public void itemCallsAndSetItemReachTheStatusListener() throws Exception {
        final AudioCacheController controller = host.bind();
        final List<String> heard = new ArrayList<>();
        controller.setStatusListener((key, status) -> heard.add(key + " " + status));

        // setItemFlag and updateProgress change the item without reaching the listener. heard
        // holds only this QUEUED and the DOWNLOADED from the ACTION_SET_ITEM start below.
        controller.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
        controller.setItemFlag("u", true);
        controller.updateProgress("u", 40);
        host.start(new Intent(AudioCacheService.ACTION_SET_ITEM)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "u")
                .putExtra(AudioCacheService.EXTRA_STATUS, "DOWNLOADED"));

        assertTrue(controller.hasItem("u") && controller.isStored("u") && !controller.hasItem("v"));
        assertEquals(40, controller.getItem("u").progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, controller.getItem("u").status);
        assertEquals(Arrays.asList("u QUEUED", "u DOWNLOADED"), heard);
        // STATUS_CHANGE arrives as local broadcasts, so the test waits for it: one per status
        // change, two in all.
        assertTrue(host.until(() -> host.seen("STATUS_CHANGE").size() == 2));
        assertEquals("DOWNLOADED", host.seen("STATUS_CHANGE").get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    /**
     * Marks a key as downloaded and stored at the file's path. The path goes straight into
     * currentMap because the controller has no path setter.
     */
    private void stored(String key, File file) {
        host.service.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
        host.service.setItemFlag(key, true);
        host.service.currentMap.setPath(key, file.getPath());
    }

    @Test
    public void aStoredFileIsDeletedAndAFailedDeleteIsReported() throws Exception {
        final File audio = new File(host.app.getFilesDir(), "a.mp3");
        Files.write(audio.toPath(), new byte[] {1});
        stored("a", audio);
        final File folder = new File(host.app.getFilesDir(), "folder");
        assertTrue(folder.mkdir());
        Files.write(new File(folder, "inside").toPath(), new byte[] {1});
        stored("f", folder);
        // "gone" points at a file that was never written.
        stored("gone", new File(host.app.getFilesDir(), "gone.mp3"));

        // A delete through ACTION_DELETE removes the file, clears the stored flag, resets the
        // status to READY and broadcasts DELETED with the URL and the path.
        host.start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "a"));
        assertTrue(host.until(() -> host.seen("DELETED").size() == 1));
        assertFalse(audio.exists() || host.service.isStored("a"));
        assertEquals(CacheItem.CacheStatus.READY, host.service.getItem("a").status);
        assertEquals("a", host.seen("DELETED").get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(audio.getPath(), host.seen("DELETED").get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // A stored key whose file is already missing counts as deleted and loses its flag.
        assertTrue(host.service.deleteCached("gone"));
        assertFalse(host.service.isStored("gone"));

        // A folder with a file inside cannot be removed by File.delete. The call still answers
        // true, the failure arrives as ERROR with the unable_to_delete_file message, and the key
        // stays stored.
        assertTrue(host.service.deleteCached("f"));
        assertTrue(host.until(() -> host.seen("ERROR").size() == 1));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
                host.seen("ERROR").get(0).getStringExtra("com.veldetro.mylenefarmermusique.extra.ERROR_MESSAGE"));
        assertTrue(host.service.isStored("f"));

        // A key that is not stored answers false and starts no delete, so DELETED stays at one.
        assertFalse(host.service.deleteCached("not stored"));
        host.until(() -> true);
        assertEquals(1, host.seen("DELETED").size());
    }
}
