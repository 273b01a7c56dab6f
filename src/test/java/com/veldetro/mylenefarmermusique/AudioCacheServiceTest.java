package com.veldetro.mylenefarmermusique;

import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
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
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        final AudioCacheController controller = host.bind();
        assertSame(host.service, controller);
    }

    @Test
    public void itemCallsAndSetItemReachTheStatusListener() throws Exception {
        final AudioCacheController controller = host.bind();
        final List<String> heard = new ArrayList<>();
        controller.setStatusListener((key, status) -> heard.add(key + " " + status));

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
        assertTrue(host.until(() -> host.seen("STATUS_CHANGE").size() == 2));
        assertEquals("DOWNLOADED", host.seen("STATUS_CHANGE").get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }
}
