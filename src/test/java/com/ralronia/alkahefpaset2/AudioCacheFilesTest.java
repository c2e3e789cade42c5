/*
 * Robolectric tests of how the cache service saves, loads, switches and merges its cache files,
 * and how file work is ordered. Each test starts work through the service or an intent, then runs
 * the queued worker services one at a time and checks the maps and the broadcasts that follow. The
 * registry read by AudioCacheService.getCacheMap and the service's own cacheMap and currentFile
 * are the shared state being checked.
 */
package com.ralronia.alkahefpaset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AudioCacheFilesTest extends CacheServiceTestBase {
    /** Writes a cache file holding one downloaded item. */
    private void writeCacheFile(String fileName, String key) throws Exception {
        // The map holds at most 8 entries and has no listener for deleted files; the item is given
        // a path, a file flag and a finished download before it is written under the given name.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(key, "/music/" + key);
        map.setHasFile(key, true);
        map.setProgressAndStatus(key, 100, CacheItem.Status.DOWNLOADED);
        map.write(app, fileName);
    }

    @Test
    public void saveThenLoadGivesBackTheSameItems() {
        // Nothing has been written under this name yet, so running the loader must report an error
        // rather than fail silently.
        service.switchCacheFile("saved", false);
        runNextWorker();
        assertNotNull(broadcast("ERROR")); // no such file yet: FILE_NOT_FOUND
        // These changes are made after the switch, so they belong to the map that will be saved as
        // "saved".
        service.updateItemProgressStatus("song", 70, CacheItem.Status.CANCELLED);
        service.setItemFlag("song", true);

        // With no FILENAME extra, the save goes to the current file; the SAVED broadcast naming
        // "saved" shows this.
        command(action("SAVE_CACHE"));
        assertEquals("com.ralronia.alkahefpaset2.AudioCacheSaver", runNextWorker().getComponent().getClassName());
        assertEquals("saved", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        // The map held before loading is kept so the test can show that loading registers a new
        // map object.
        AudioCacheMap before = service.cacheMap;
        runNextWorker();

        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved");
        assertNotSame(before, loaded);
        CacheItem item = loaded.getItem("song");
        assertEquals(CacheItem.Status.CANCELLED, item.getStatus());
        assertEquals(70, item.getProgress());
        // The flag set by setItemFlag comes back as hasFile after the round trip through the file.
        assertTrue(item.hasFile());
        assertEquals("saved", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchLoadsNewFileAndKeepsEntriesGatheredMeanwhile() throws Exception {
        writeCacheFile("other", "old");

        service.switchCacheFile("other", false);
        // This entry is added after the switch is asked for but before the loader runs, so the
        // loaded file's entries must be merged with it rather than replace it.
        service.updateItemStatus("meanwhile", CacheItem.Status.QUEUED);
        runNextWorker();

        assertEquals("other", service.currentFile);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").getStatus());
        assertEquals("/music/old", service.getItemPath("old"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("meanwhile").getStatus());
        assertEquals("other", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfAnotherFileIsReportedAndCanBeRepeated() throws Exception {
        writeCacheFile("other", "old");
        String current = service.currentFile;
        for (int i = 0; i < 2; i++) {
            // Clearing earlier broadcasts makes the second pass prove that the repeated load sent
            // its own LOADED broadcast.
            broadcasts.clear();
            command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
            assertEquals(AudioCacheLoader.class.getName(), runNextWorker().getComponent().getClassName());
            assertEquals("other", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        }
        assertEquals(current, service.currentFile);
        // The loaded map is registered under its file name even though the service does not switch
        // to it.
        assertTrue(AudioCacheService.getCacheMap("other").hasFile("old"));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedByUpdater() throws Exception {
        String url = serve("/late.mp3", "audio/mpeg", new byte[3000]);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCacheFile("first", false);
        shadowOf(app).getNextStartedService(); // its loader is not needed
        command(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent downloader = shadowOf(app).getNextStartedService();
        service.switchCacheFile("second", false);
        // The loader for "second" is dropped, so the only worker left after the download is the
        // one it starts itself.
        shadowOf(app).getNextStartedService();

        runWorker(downloader);
        // The downloader hands the result to an updater worker instead of writing to the service's
        // current map, which now belongs to "second".
        Intent updater = runNextWorker();

        assertEquals("com.ralronia.alkahefpaset2.AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The registry entry for "first" is set to null and the file is then read back, so the
        // check rests on what the updater wrote to storage.
        AudioCacheService.registerCacheMap("first", null);
        CacheItem recorded = AudioCacheMap.read(app, "first", 8).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus());
        assertTrue(recorded.hasFile());
        // The current map, now "second", never sees this URL.
        assertFalse(service.isTracked(url));
    }

    @Test
    public void mergeAndDeleteFoldsCurrentMapIntoLoadedFileAndDeletesIt() throws Exception {
        writeCacheFile("merged", "old");
        service.switchCacheFile("current", false);
        runNextWorker();
        service.updateItemStatus("new", CacheItem.Status.QUEUED);
        // AsyncTask work runs at once on the calling thread, so anything the loader hands off is
        // finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The loader is started directly with MERGE_AND_DELETE: the entries of "merged" are folded
        // into the current map, the current map stays registered as "current", and "merged" is
        // unregistered and its file removed.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNextWorker();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("old").getStatus());
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new").getStatus());
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertNull(AudioCacheService.getCacheMap("merged"));
        assertFalse(app.getFileStreamPath("merged").exists());
        assertEquals("merged", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfFileBeingSavedWaitsForTheSave() throws Exception {
        writeCacheFile("busy", "old");
        command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "busy"));
        Intent saver = shadowOf(app).getNextStartedService();

        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "busy"));
        // No loader may start while the save of "busy" has not yet run.
        assertNull(shadowOf(app).getNextStartedService());

        runWorker(saver);
        // Running the saver is what releases the held load, which then starts with the same file
        // name.
        Intent loader = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals("busy", loader.getStringExtra(EXTRA + "FILENAME"));
    }
}
