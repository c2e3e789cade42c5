/*
 * Robolectric tests of the cache service's downloads, deletions, status reports and start-up, and
 * of the capacity limit of AudioCacheMap. Files are served by a local test server; the service
 * queues the download as a worker that the test runs by hand, then the item state, the file on
 * disk, the local broadcasts, the autoplay PendingIntent and the foreground state are checked. One
 * test binds to the service and drives it through the CacheController it returns.
 */
package com.ralronia.alkahefpaset2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioCacheServiceTest extends CacheServiceTestBase {
    private static final byte[] AUDIO = new byte[20000];

    static {
        // Each byte follows a repeating pattern, so a copy that is cut short or out of order fails
        // the byte comparison; for i = 9, 9 times 31 is 279, which wraps to 23 as a byte.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    @Test
    public void startCreatesChannelMapAndFourReceivers() throws Exception {
        command(action("START"));

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        assertNotNull(service.cacheMap);
        // LocalBroadcastManager keeps its receivers in a private field, so it is read by
        // reflection; only receivers whose enclosing class is AudioCacheService are counted.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        int count = 0;
        for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).keySet()) {
            if (receiver.getClass().getEnclosingClass() == AudioCacheService.class) {
                count++;
            }
        }
        assertEquals(4, count);
    }

    @Test
    public void downloadFetchesServedFileAndSendsAutoplay() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", AUDIO);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Before the worker runs, the item is already queued and the service is still in the
        // foreground.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).getStatus());
        assertFalse(shadowOf(service).isForegroundStopped());

        runNextWorker();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertTrue(item.hasFile());
        assertTrue(item.getPath().startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.getPath()).toPath()));
        assertEquals(url, broadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(item.getPath(), broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent is sent once the download has finished.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground when no download remains.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fileAlreadyInCacheIsNotFetchedAgainAndLeavesForeground() throws Exception {
        String url = serve("/again.mp3", "audio/mpeg", AUDIO);
        download(url);

        // A second request for a URL that already has its file must not start a worker.
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));

        assertEquals(url, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorGiveError() throws Exception {
        String page = serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = serve("/missing.mp3", "audio/mpeg", new byte[0]);
        // Each URL must end in ERROR with a message and with no file left at the item's path.
        for (String url : new String[] {page, missing}) {
            download(url);

            Intent error = broadcast("ERROR");
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).getStatus());
            assertFalse(new File(service.getItemPath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = serve("/gone.mp3", "audio/mpeg", AUDIO);
        download(url);
        String path = service.getItemPath(url);
        // AsyncTask work runs at once, so the delete has finished when command returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        command(action("DELETE").putExtra(EXTRA + "FROM_URI", url));

        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(url));
        // Deletion keeps the entry but drops its file and puts it back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).getStatus());
        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void itemStateReachesBoundClientListener() {
        CacheController controller = (CacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        controller.setStatusListener((key, status) -> heard.add(key + " " + status));

        // Only the two calls that set a status reach the listener; the progress-only update and
        // the flag change do not.
        controller.updateItemStatus("k", CacheItem.Status.DOWNLOADING);
        controller.updateItemProgressStatus("k", 40, CacheItem.Status.DOWNLOADED);
        controller.updateItemProgress("k", 50);
        controller.setItemFlag("k", true);
        idle();

        assertEquals(List.of("k DOWNLOADING", "k DOWNLOADED"), heard);
        // The STATUS_CHANGE broadcast carries the last status set, DOWNLOADED.
        assertEquals("DOWNLOADED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertTrue(controller.isTracked("k"));
        assertTrue(controller.hasFile("k"));
        assertEquals("k", controller.getItemKey("k"));
        // The later progress-only call replaces the 40 set with the status.
        assertEquals(50, controller.getItem("k").getProgress());
        assertFalse(controller.isTracked("other"));
    }

    @Test
    public void itemBeyondCapacityLosesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With room for one entry, adding a second key pushes out the oldest, deletes its file and
        // reports the key and the deletion result to the listener.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, result) -> deleted.add(key + " " + result));
        File file = File.createTempFile("old", ".mp3");
        map.setPath("old", file.getPath());
        map.setHasFile("old", true);

        map.setStatus("new", CacheItem.Status.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.contains("old"));
        assertTrue(map.contains("new"));
        assertEquals(List.of("old true"), deleted);
    }
}
