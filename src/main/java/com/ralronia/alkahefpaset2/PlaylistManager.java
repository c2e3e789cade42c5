/*
 * Runs in the background and loads, expands or saves a playlist, depending on the intent's action.
 * IntentService handles the intents one at a time on a worker thread. Each step writes a
 * LoadStatus to private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. Outcomes are reported as local broadcasts. The static currentPlaylist carries a
 * loaded playlist over to later expand and save intents, so one of those intents needs an earlier
 * load or a call to setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main
 * thread and flips flags that the worker checks.
 */
package com.ralronia.alkahefpaset2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name; getActionPrefix exposes it so receivers can build
     * matching filters.
     */
    private final static String ACTION_PREFIX = "com.ralronia.alkahefpaset2.Audioplayer_1605973486_72b526f511.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The status lives in this preferences file under the key PREF_STATUS, so it outlives a single
     * service instance.
     */
    private final static String PREF_NAME = "com.ralronia.alkahefpaset2.Audioplayer_1605973486_72b526f511.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    // Extra data
    private static final String FILENAME = "com.ralronia.alkahefpaset2.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.ralronia.alkahefpaset2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.ralronia.alkahefpaset2.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.ralronia.alkahefpaset2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.ralronia.alkahefpaset2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.ralronia.alkahefpaset2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = "com.ralronia.alkahefpaset2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.ralronia.alkahefpaset2.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING = "com.ralronia.alkahefpaset2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and checked by the worker during load and
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives across intents and service restarts within the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept as fields, rather than locals, so that cancellation in onStartCommand and onDestroy can
     * reach the operation in progress.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent newLoadIntent(Context ctx, String fileName) {
        return new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class)
                .putExtra(FILENAME, fileName)
                .putExtra(MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns null unless the playlist loads and is young enough, and sets a status for every
     * outcome it detects. Age is measured from the store's timestamp. With maxAgeMilliSecs set to
     * one day, a file stamped 2 hours ago (age 7,200,000) is FRESH. One stamped 25 hours ago, or
     * with a future timestamp (negative age), is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist rc = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, fileName);

                boolean done = (this.store.state == Playlist.PlaylistStore.StoreState.DONE);
                if (!store.isCancelled() && !done) {
                    long age = now - this.store.timestamp;
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        rc = new Playlist(store, this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(rc);
                    } else {

                        setStatus(LoadStatus.STALE);

                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return (rc);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. LoadStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static LoadStatus readStatus(ContextWrapper ctx_wrapper) {
        LoadStatus rc = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctx_wrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            rc = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return (rc);

    }

    public static String getActionPrefix() {
        return (ACTION_PREFIX);

    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;

    }

    /**
     * Success returns early, so the error path below runs only for a null playlist, a null or
     * empty name, or an IOException from the store.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p != null && fileName != null && !"".equals(fileName)) {

            setStatus(LoadStatus.SAVING);
            this.store = new Playlist.PlaylistStore(p);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    setStatus(LoadStatus.SAVED);
                    sendPlaylistSavedBroadcast(fileName);

                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the static status helpers read
     * only the persisted one.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);

    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, fileName);
        this.broadcaster.sendBroadcast(intent);

    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because callers run on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so the receiver can tell which failure occurred. The file name
     * and playlist id are added only when known.
     */
    private void sendErrorBroadcast(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID, id);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Reads only the persisted status, so callers need no running service instance.
     */
    static boolean isExpanding(ContextWrapper ctx_wrapper) {
        return (readStatus(ctx_wrapper) == LoadStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctx_wrapper) {
        LoadStatus status = readStatus(ctx_wrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper ctx_wrapper) {
        LoadStatus status = readStatus(ctx_wrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this being set before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A load still in progress is marked cancelled, but not while a save is running, so a save
        // is left to finish.
        if (this.status != LoadStatus.SAVING &&
                this.store != null &&
                (this.store.state == Playlist.PlaylistStore.StoreState.LOADING ||
                        this.store.state == Playlist.PlaylistStore.StoreState.SAVING)) {

            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

        }
        if (this.expander != null &&
                (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ||
                        this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME);
                // Without the extra the limit is one day, 86,400,000 ms.
                // newLoadIntent always sends 0 instead.
                long max_age_millisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, max_age_millisecs);
                    // Cancellation is checked after the load returns and takes precedence even if
                    // a playlist was built.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {

                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (p != null) {
                        // Playlist loaded successfully
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist sees the
                        // new playlist.
                        currentPlaylist = p;
                        broadcast_intent.putExtra(FILENAME, fileName);
                        broadcast_intent.putExtra(PLAYLIST_ID, p.id);
                        this.broadcaster.sendBroadcast(broadcast_intent);
                    } else {
                        // The status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(STATUS, this.status.name());
                        broadcast_intent.putExtra(FILENAME, fileName);
                        this.broadcaster.sendBroadcast(broadcast_intent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // p is replaced by the built result; AudioService is handed that expanded playlist.
                Playlist p = getCurrentPlaylist();
                if (p != null) {
                    // Captured now because p may be set to null below, and the error broadcasts
                    // still need the id.
                    String playlist_id = p.id;
                    int files_id = intent.getIntExtra(FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(TITLES_RES_ID, 0);
                    int desc_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(FILENAME);
                    // An empty name disables saving whatever the extra says. A missing name leaves
                    // it to the extra, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {

                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, p.id);
                        p = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id, name and
                            // metadata, then takes the four resource string arrays as sources.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(files_id);
                                String[] titles = res.getStringArray(titles_id);
                                String[] descs = res.getStringArray(desc_id);
                                String[] track_types = res.getStringArray(track_types_id);
                                this.expander.sourcePath = p.sourcePath;
                                this.expander.title = p.title;
                                this.expander.folder = p.folder;
                                this.expander.flags = p.flags;
                                p = this.expander.setSources(files, titles, descs, track_types).build();

                            } else {
                                p = null;
                            }
                        } else {
                            p = null;

                        }
                    }
                    // An expander cancelled during build discards its result, even when build
                    // returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    } else if (p != null) {
                        setStatus(LoadStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(p);

                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcast_intent.putExtra(PLAYLIST_ID, p.id);
                        this.broadcaster.sendBroadcast(broadcast_intent);
                        if (save_after_expanding) {
                            savePlaylist(p, fileName);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    }
                } else {
                    // With no current playlist there is neither an id nor anything to expand.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well, so that a save rejected by savePlaylist still goes from SAVING
                // to ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                String fileName = intent.getStringExtra(FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any store or
                // expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
