/*
 * Tests PlaylistManager by calling onHandleIntent directly and then draining the main looper,
 * recording each broadcast as a short string of its name and status. Setup registers a receiver
 * for five broadcast actions, creates the manager and installs a current playlist with id "id1", a
 * title and flags 5. Tests save that playlist to a file, load it back, expand it from resource
 * arrays, or cancel requests, then check the status stored through readStatus together with the
 * exact broadcast sequence. Cancellation is also checked directly on PlaylistStore and
 * PlaylistExpander, without the service.
 */
package com.ralronia.alkahefpaset2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each request of the playlist manager through onHandleIntent, as its worker thread does; a
 * cancel goes through onStartCommand, as it arrives ahead of the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Requests use ACTION + "action." + name and broadcasts use ACTION + "broadcast." + name.
     */
    private static final String ACTION = "com.ralronia.alkahefpaset2.Audioplayer_1605973486_72b526f511.PlaylistManager.";
    private static final String EXTRA = "com.ralronia.alkahefpaset2.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix and appends the STATUS extra after a space, e.g. ACTION +
            // "broadcast.ERROR" with STATUS "ERROR_SAVING" is recorded as "ERROR ERROR_SAVING";
            // without the extra only the name remains.
            broadcasts.add(intent.getAction().substring(ACTION.length() + "broadcast.".length())
                    + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        }
    };
    private ServiceController<PlaylistManager> controller;
    private PlaylistManager manager;

    @Before
    public void createManager() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(PlaylistManager.class).create();
        manager = controller.get();
        // Every test starts from this playlist; its title and flags 5 are checked again after a
        // round trip through a saved file.
        Playlist playlist = new Playlist("id1", "Morning");
        playlist.title = "Morning walk";
        playlist.flags = 5;
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void destroyManager() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    private void handle(Intent intent) {
        // Runs on the test thread rather than the IntentService worker thread; idling afterwards
        // delivers the broadcasts it sent.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent action(String name, String fileName) {
        // The FILENAME extra may be null or empty; CANCEL and EXPAND requests pass null.
        return new Intent(ACTION + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    private LoadStatus status() {
        // Status is read back from stored state, apart from what the broadcasts report.
        return PlaylistManager.readStatus(app);
    }

    @Test
    public void freshLoadMakesCurrentPlaylist() {
        handle(action("SAVE", "fresh"));
        // Clearing the current playlist before loading shows that the loaded one comes from the
        // file.
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.newLoadIntent(app, "fresh"));

        assertEquals(LoadStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning walk", loaded.title);
        assertEquals(5, loaded.flags);
        // Loading also hands the very same instance to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void expandSavesExpandedPlaylistThatLoadsBackWithItsTracks() {
        // Platform string arrays supply the files, titles, descriptions and track types; only the
        // count and item 1 are checked.
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // With SAVE_AFTER_EXPANDING, one EXPAND request both expands and saves, hence EXPANDED
        // then SAVED and a final status of SAVED.
        handle(action("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        assertSame(expanded, AudioService.playlist);
        assertEquals(LoadStatus.SAVED, status());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        // Reloading checks that the id, the track count and track 1's file and type survive
        // saving.
        handle(PlaylistManager.newLoadIntent(app, "expanded"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("id1", loaded.id);
        assertEquals(files.length, loaded.tracks.size());
        assertEquals(files[1], loaded.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(android.R.array.phoneTypes)[1], loaded.tracks.get(1).type);
    }

    @Test
    public void saveWritesFileAndEmptyNameIsAnError() {
        handle(action("SAVE", "kept"));
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("kept").exists());

        // An empty file name makes the save fail: the stored status is ERROR_SAVING and the ERROR
        // broadcast carries it.
        handle(action("SAVE", ""));
        assertEquals(LoadStatus.ERROR_SAVING, status());
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR ERROR_SAVING"), broadcasts);
    }

    @Test
    public void cancelStopsLoadAndExpand() {
        handle(action("SAVE", "cancelled"));
        Intent load = PlaylistManager.newLoadIntent(app, "cancelled");
        // The cancel goes through onStartCommand before the queued load runs, and that load then
        // ends as CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL", null), 0, 2);
        handle(load);
        assertEquals(LoadStatus.CANCELLED_LOADING, status());

        // The same earlier cancel also stops this later EXPAND, which reports CANCELLED_EXPANDING.
        handle(action("EXPAND", null));
        assertTrue(broadcasts.contains("ERROR CANCELLED_LOADING"));
        assertTrue(broadcasts.contains("ERROR CANCELLED_EXPANDING"));
    }

    @Test
    public void cancelStopsStoreAndExpanderMidWay() throws Exception {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        playlist.tracks.add(new Playlist.Track("a.mp3", "A", "", "audio"));
        new Playlist.PlaylistStore(playlist).save(app, "store");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // The wrapped context hands back a stream that marks the store CANCELLED on every read, so
        // the cancel arrives after loading has begun, and isCancelled must be true afterwards.
        Context cancelOnRead = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(app.getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                        return super.read(buffer, offset, length);
                    }
                };
            }
        };
        store.load(cancelOnRead, "store");
        assertTrue(store.isCancelled());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .setSources(new String[] {"a.mp3"}, null, null, null);
        // Cancelling before build makes build return null.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void statusHelpersReadStoredStatus() {
        // With nothing stored, the status is UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, status());
        // Writes EXPANDING straight into the manager's preferences under key STATUS; commit writes
        // synchronously, so the helpers see it at once.
        app.getSharedPreferences("com.ralronia.alkahefpaset2.Audioplayer_1605973486_72b526f511.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));

        // A save replaces the stored status with SAVED, which turns all three helpers false.
        handle(action("SAVE", "status"));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        handle(action("SAVE", "old"));
        // The 5 ms sleep makes the file older than MAX_AGE_MILLISECS of 1: saved at t and loaded
        // at t+5 or later, its age is at least 5 ms, so the load gives STALE.
        Thread.sleep(5);
        handle(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(LoadStatus.STALE, status());

        // A name with no saved file gives NOT_FOUND; both failed loads broadcast
        // PLAYLIST_NOT_LOADED with their status.
        handle(PlaylistManager.newLoadIntent(app, "absent"));
        assertEquals(LoadStatus.NOT_FOUND, status());
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
    }
}
