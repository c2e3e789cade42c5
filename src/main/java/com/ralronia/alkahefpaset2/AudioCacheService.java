/*
 * Runs an Android service that tracks downloaded audio items in an AudioCacheMap tied to a named
 * cache file, and drives separate downloader, loader, saver and updater services through intents.
 * Those services report back by local broadcast, and four inner receivers turn each report into
 * status changes on the current map, pending-key and download-count bookkeeping, and AudioCache.*
 * local broadcasts for the rest of the app. A static registry maps cache file names to maps:
 * saving registers the map it writes, and a finished load switches to whatever map is registered
 * under the loaded name. Each started download adds to activeDownloads, and terminal reports for
 * pending keys or the current file take one away; at zero, unsaved changes are saved and the
 * foreground notification is removed. A load of a file that is being saved waits in queuedFile
 * until that save ends.
 */
package com.ralronia.alkahefpaset2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map, for currentFile, at a time; the public accessors near the end read and
 * write that map and fall back to empty values once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Initial capacity for every AudioCacheMap this service creates, also exposed through
     * getDefaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR reports;
     * each branch acts only when FROM_URI is non-empty and the report either belongs to the
     * current cache file or names a key the current map tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // AUDIO_CACHE_FILENAME carries the currentFile value that startDownload stamped on the
            // request, so this is true only while the service still uses the cache file the
            // download was started under. If a download started under "a.cache" and the service
            // then switched to "b.cache", the report carries "a.cache" and this stays false.
            boolean sameAsCurrent = false;

            String cacheFileName = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null && cacheFileName.equals(currentFile)) {
                sameAsCurrent = true;
            }

            if ("com.ralronia.alkahefpaset2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download started under another cache file still updates this map when the
                    // map tracks the same key.
                    if (sameAsCurrent || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Marks the key as in flight, so startDownload returns early for it and
                        // the terminal branches know to release its count; adding a key that is
                        // already present changes nothing.
                        addPendingKey(key);

                        // send local broadcast
                        final Intent broadcastIntent = new Intent();
                        // Re-announces the report under the service's own action, with the same
                        // key and destination path, for listeners inside the app.
                        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.DOWNLOADING");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.ralronia.alkahefpaset2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.TO_PATH");

                        // set the 'has a file' flag first
                        cacheMap.setHasFile(key, true);

                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent fires as soon as the file is in place; a
                        // cancelled PendingIntent throws CanceledException, which is swallowed so
                        // the bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY_INTENT");
                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }

                        // Computed before the key is removed from pendingKeys below, because
                        // isPending returns false afterwards and a pending download of another
                        // cache file would then not be counted down.
                        boolean decreaseDownloadCounter = sameAsCurrent || isPending(key);

                        // pendingKeys is kept either null or non-empty: every removal in this
                        // class sets it to null once the last key goes, which lets isPending test
                        // for null first.
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        // send local broadcast
                        broadcastDownloaded(key, toPath);

                        // With two downloads started, activeDownloads is 2: the first terminal
                        // report leaves 1 and the notification stays; the second reaches 0, starts
                        // a save if lastChangeTime is newer than lastSaveTime, and removes the
                        // foreground notification. A report arriving at 0 would give -1, which the
                        // clamp resets to 0.
                        if (decreaseDownloadCounter) {
                            // decrease active download count
                            activeDownloads--;
                            // if no more active downloads, stop the foreground service
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                if (hasUnsavedChanges()) {
                                    saveCache(currentFile);
                                }

                                stopForeground(true /* remove notification */);
                            }
                        }
                    }

                    // Reports for a different cache file are handed to AudioCacheUpdater with
                    // SET_DOWNLOADED, naming that file, the key and the path. This runs whether or
                    // not the branch above also updated the current map. When that branch was
                    // skipped, the key stays pending and its count is released later by
                    // AudioCacheUpdaterReceiver.
                    if (!sameAsCurrent) {
                        String toPath = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.TO_PATH");

                        // All three strings must be non-empty; a report missing any of them starts
                        // no updater request.
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                            && key != null && !key.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            // set the 'downloaded' flag in cache map for this item
                            Intent setIntent = new Intent("com.ralronia.alkahefpaset2.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                            // Copies every downloader extra first, so the three puts below replace
                            // any same-named value, and the AUTOPLAY extras are included in the
                            // request.
                            setIntent.putExtras(intent.getExtras());

                            setIntent.putExtra("com.ralronia.alkahefpaset2.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            setIntent.putExtra("com.ralronia.alkahefpaset2.extra.KEY", key);
                            setIntent.putExtra("com.ralronia.alkahefpaset2.extra.PATH", toPath);

                            // ContextCompat.startForegroundService uses
                            // Context.startForegroundService on Android O and later and plain
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }
            }

            // Progress reports only update the shared notification; they change no map state and
            // send no broadcast.
            if ("com.ralronia.alkahefpaset2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(key)) {
                        long progress = intent.getLongExtra("com.ralronia.alkahefpaset2.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.ralronia.alkahefpaset2.extra.TOTAL_BYTES", 0L);

                        String filepath = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.TO_PATH");
                        String filename = "";

                        // Keeps the text after the last '/' or, when there is none, after the last
                        // '\': "/data/files/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", and
                        // "c.mp3" with neither stays whole. A missing TO_PATH leaves the text
                        // empty.
                        if (filepath != null) {
                            filename = filepath;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();

                        // setProgress takes ints, so the long byte counts are narrowed; a total of
                        // 2,000,000 with progress 500,000 draws a bar one quarter full. The false
                        // argument makes the bar determinate.
                        Notification notification = builder
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancelled download marks the item CANCELLED and, for a pending key or the current
            // file, releases its count as DOWNLOADED does, but sends no AudioCache broadcast of
            // its own.
            if ("com.ralronia.alkahefpaset2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (sameAsCurrent || isPending(key)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(key);
                                if (pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                if (hasUnsavedChanges()) {
                                    saveCache(currentFile);
                                }

                                stopForeground(true /* remove notification */);
                            }
                        }
                    }
                }
            }

            // Errors mark the item ERROR, report it, and then release the pending key and count in
            // the same way as cancellation.
            if ("com.ralronia.alkahefpaset2.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameAsCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.ERROR_MESSAGE");
                        // A non-empty message travels in ERROR_MESSAGE with the key in FILE, as in
                        // every other error. Without one, a generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            // send local broadcast carrying the message
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        if (sameAsCurrent || isPending(key)) {
                            if (pendingKeys != null) {
                                pendingKeys.remove(key);
                                if (pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                if (hasUnsavedChanges()) {
                                    saveCache(currentFile);
                                }

                                stopForeground(true /* remove notification */);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR reports. MERGE_AND_DELETE
     * marks a load whose map is folded into the current one and whose file is then removed; in the
     * LOADED, FILE_NOT_FOUND and ERROR branches, a report with that flag leaves loadingFile alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDeleteFlag = intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDeleteFlag) {
                        // Stays false when the name is the current file or nothing is registered
                        // under it; in that case no LOADED broadcast is sent and loadingFile is
                        // left as it is.
                        boolean processed = false;

                        // CASE 1: merge the loaded map and delete its file

                        if (!filename.equals(currentFile)) {
                            // The map registered under the loaded file's name is the one this
                            // report is about; without it there is nothing to merge.
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                processed = true;

                                // The adopted map must report to this service's listeners, since
                                // it becomes the current map below.
                                otherMap.deleteListener = deleteListener;
                                otherMap.statusListener = statusListener;

                                // merge the current map's items into the loaded map
                                if (otherMap != cacheMap && cacheMap != null) {
                                    // Merging the current map into the loaded one, rather than the
                                    // other way round, makes the loaded map the one that survives
                                    // and is kept under currentFile.
                                    otherMap.merge(cacheMap);
                                }

                                // From here the merged map serves currentFile: it is registered
                                // under that name just after, while the loaded file's own registry
                                // entry is removed at the end.
                                cacheMap = otherMap;

                                // register the loaded map under the current file name
                                registerCacheMap(currentFile, cacheMap);

                                // delete the file and mark the cache file as not-found

                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the absolute path is what FileDeleteTask
                                // receives.
                                String filepath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // Deletion runs through FileDeleteTask with
                                    // AudioCacheFileDeleteCallback, whose onComplete takes no
                                    // action, so the result of this delete is not broadcast.
                                    new FileDeleteTask(new AudioCacheFileDeleteCallback(AudioCacheService.this, filepath))
                                            .execute(filepath);
                                }

                                // Records in preferences that the file no longer exists, whether
                                // or not it was there to delete.
                                markNotFound(AudioCacheService.this, filename);

                                // unregister the old map
                                if (cacheMaps != null) {
                                    // Dropping the old name from the static registry keeps
                                    // getCacheMap from returning the merged map under a file name
                                    // that is gone.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        // send broadcast and return
                        if (processed) {
                            // Marking a change makes hasUnsavedChanges true, so the merged map is
                            // written out by the next save-if-changed, such as when the download
                            // count reaches zero or the service is destroyed.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            return;
                        }
                    } else {
                        // CASE 2: Normal loading

                        if (filename.equals(currentFile)) {
                            // With readCache true, the entries of the map in use are merged into
                            // the map now registered under the file name, which is then adopted.
                            // If nothing is registered under the name, switchCacheFile instead
                            // creates an empty map and starts another load.
                            switchCacheFile(filename, true /* merge current map */);
                            // The queued load has just finished, so it must not be started again
                            // by the saver receiver.
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            // The merged result counts as unsaved from now on.
                            lastChangeTime = System.currentTimeMillis();
                        }

                        // Another file's map stays registered under its name for a later switch,
                        // and its load ends the same way.
                        broadcastLoaded(filename);

                        // a loader service was running; reset the flag
                        loadingFile = "";
                    }
                }
            }

            // Loader cancellations are reported only for the file this service last asked to load;
            // reports for other names are ignored.
            if ("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    // a loader service was running; reset the flag
                    loadingFile = "";
                }
            }

            if ("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the cache file was not found
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");

                boolean mergeAndDeleteFlag = intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.MERGE_AND_DELETE", false);

                // A missing file in a merge-and-delete load raises no error: the preference marks
                // the file as absent and loadingFile is untouched. A null or empty name is skipped
                // inside markNotFound.
                if (mergeAndDeleteFlag) {
                    // mark the file as not existing and return
                    markNotFound(AudioCacheService.this, filename);

                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    // notify error just as in case of 'LOADER_ERROR'
                    broadcastError();

                    // a loader service was running; reset the flag
                    loadingFile = "";
                }
            }

            if ("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");

                boolean mergeAndDeleteFlag = intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.MERGE_AND_DELETE", false);

                // Errors in merge-and-delete loads are dropped without any broadcast.
                if (!mergeAndDeleteFlag) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // notify error
                        broadcastError();

                        // a loader service was running; reset the flag
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR reports for the file named in savingFile;
     * each clears savingFile and then starts any load that was queued while the save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // a service just finished writing out a cache file
            if ("com.ralronia.alkahefpaset2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");
                // Reports for any name other than the save now in progress are ignored.
                if (filename != null && filename.equals(savingFile)) { // the same filename that was saved?
                    // lastSaveTime is set only on a successful save; after it, hasUnsavedChanges
                    // stays false until a status change or a load moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();

                    // send local broadcast
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.SAVED");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // savingFile must be cleared before startLoading below: while it still equals
                    // queuedFile, startLoading would only queue the same name again and return.
                    savingFile = "";

                    // if another file needed to be loaded, start it
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.ralronia.alkahefpaset2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) { // the same filename that was saved?
                    broadcastCancelled(filename);

                    savingFile = "";

                    // if another file needed to be loaded, start it
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.ralronia.alkahefpaset2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) { // the same filename that was saved?
                    // The generic error carries an empty FILE, so listeners cannot tell which file
                    // failed to save.
                    broadcastError();

                    savingFile = "";

                    // if another file needed to be loaded, start it
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoading(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles reports from AudioCacheUpdater, which is started for downloads that finished under a
     * cache file other than the current one; a key still pending here means the downloader
     * receiver left its count for this receiver to release.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // a service just finished updating an item in cache and writing it out to file
            if ("com.ralronia.alkahefpaset2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.PATH");

                    // Autoplay is fired here as well, from the extras the updater reports back,
                    // and a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            //
                        }
                    }

                    // A download starts under "a.cache", the service switches to "b.cache" whose
                    // map lacks the key, and DOWNLOADED arrives: the downloader branch skips its
                    // bookkeeping, so the key stays pending and activeDownloads still counts it
                    // until this SAVED releases both. If the key was already released, only the
                    // DOWNLOADED broadcast below is sent.
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        // send local broadcast
                        broadcastDownloaded(key, path);

                        // decrease active download count
                        activeDownloads--;
                        // if no more active downloads, stop the foreground service
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            if (hasUnsavedChanges()) {
                                saveCache(currentFile);
                            }

                            stopForeground(true /* remove notification */);
                        }
                    } else {
                        // not a pending download
                        // send local broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // Cancellation and error from the updater release a pending key and its count in the
            // same way as a finished update, but send no broadcast.
            if ("com.ralronia.alkahefpaset2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            if (hasUnsavedChanges()) {
                                saveCache(currentFile);
                            }

                            stopForeground(true /* remove notification */);
                        }
                    }
                }
            }

            if ("com.ralronia.alkahefpaset2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingKeys != null) {
                            pendingKeys.remove(key);
                            if (pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            if (hasUnsavedChanges()) {
                                saveCache(currentFile);
                            }

                            stopForeground(true /* remove notification */);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and set back to null in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Static, so maps registered here outlive a single service instance for as long as the process
     * runs; keyed by cache file name and created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set through setStatusListener and called after each status broadcast.
     */
    private CacheController.CacheStatusListener externalListener;
    /**
     * Name of the cache file the current map belongs to, set by switchCacheFile and stamped on
     * each download request.
     */
    String currentFile = "";
    /**
     * Name of the save in progress, empty when none (null before onCreate); startSaving refuses a
     * second save of the same name while it is set.
     */
    private String savingFile;
    /**
     * Name of the load in progress; startLoading will not start the same name again while it is
     * set, and the loader receiver clears it.
     */
    private String loadingFile;
    /**
     * A load requested while that same file was being saved; the saver receiver starts it once the
     * save ends.
     */
    private String queuedFile = "";
    /**
     * Keys with a download in flight; null or non-empty, never an empty set.
     */
    private Set<String> pendingKeys;
    /**
     * Wall-clock milliseconds; a lastChangeTime newer than lastSaveTime means the current map has
     * unsaved changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted by startForegroundService and not yet released; the receivers clamp it so
     * it never stays below zero.
     */
    private int activeDownloads;
    /**
     * Declared before cacheMap because field initializers run in source order; cacheMap's
     * initializer passes this listener and would otherwise receive null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            // notify caller about each file deletion
            if (result) {
                broadcastDeleted(key, path);
            } else {
                // A failed deletion becomes an ERROR broadcast whose message names the path.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * statusListener is declared after this line, so it is still null here and is attached in
     * onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    /**
     * Every status change marks the cache as changed, announces STATUS_CHANGE with the status name
     * and the key in FILE, and then reaches the external listener if one is set.
     */
    private CacheController.CacheStatusListener statusListener = new CacheController.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // send local broadcast
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FILE", key);

            broadcastManager.sendBroadcast(broadcastIntent);

            // forward listener's interface method call
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Set in onCreate; every broadcast and receiver registration in this class goes through it, so
     * these messages stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
        super();
    }

    @Override
    public final void setStatusListener(CacheController.CacheStatusListener listener) {
        // Only one external listener is kept; a new call replaces it and null removes it.
        externalListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the current map, then registers
     * the four receivers, each with its set of actions and CATEGORY_DEFAULT.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a fresh one before the status listener is attached
        // below.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronia.alkahefpaset2.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralronia.alkahefpaset2.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralronia.alkahefpaset2.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronia.alkahefpaset2.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile starts out null and becomes empty here, the value the saver receiver
                // and startSaving compare against.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ralronia.alkahefpaset2.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralronia.alkahefpaset2.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no report reaches the service while it tears down; then
     * any unsaved changes start a save, which registers the map in the static registry, so the
     * map's listeners are detached below to stop it calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save anything that hasn't been saved yet to be safe
        saveIfChanged();

        // After this the map field is null, and the accessors near the end return their empty
        // defaults.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only gets the service running; nothing else happens.
        if (action.equals("com.ralronia.alkahefpaset2.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.ralronia.alkahefpaset2.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // With ONLY_IF_CHANGED false the save always starts; with true it starts only when
            // lastChangeTime is newer than lastSaveTime. A name that is still empty after falling
            // back to currentFile makes startSaving do nothing.
            if (!intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ralronia.alkahefpaset2.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            startLoading(filename);
        } else if (action.equals("com.ralronia.alkahefpaset2.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ralronia.alkahefpaset2.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ralronia.alkahefpaset2.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.ralronia.alkahefpaset2.extra.FROM_URI"));
        }

        // START_NOT_STICKY keeps the system from recreating the service after killing it unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Always writes the current map, under whatever name is given.
     */
    final void saveCache(String key) {
        startSaving(key, cacheMap);
    }

    final void startLoading(String key) {
        // A file that is being saved is loaded once that save ends: the saver's receiver starts it.
        if (key != null && key.length() > 0 && key.equals(savingFile)) {
            queuedFile = key;
            return;
        }

        // A load already running for the same name is not started again; null and empty names are
        // ignored.
        if (key != null && key.length() > 0
                && !key.equals(loadingFile)) {
            // new file, need to load it in
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ralronia.alkahefpaset2.extra.FILENAME", key);

            // loadingFile is set before the loader starts, so a repeat request made meanwhile is
            // dropped.
            loadingFile = key;

            startService(intent);

            // A queued load of this name is now running, so the queue entry is cleared.
            if (key.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * A second save of the name already being saved is dropped, not queued; null or empty names
     * and a null map start nothing.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null
                && !key.equals(savingFile)) {
            // start writing out
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // register the map being saved
            registerCacheMap(key, map);

            intent.putExtra("com.ralronia.alkahefpaset2.extra.FILENAME", key);

            // Marking the name here makes startLoading queue any load of it until the saver
            // reports back.
            savingFile = key;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A change at 5,000 ms and a save at 4,000 ms give true; a save recorded at 6,000 ms
     * afterwards makes it false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Stores "notfound_" followed by the name as true in the private "AudioCacheService"
     * preferences; apply writes it in the background. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when something changed since the last recorded
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Creates the set lazily, which keeps pendingKeys null while nothing is in flight.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<String>();
        }

        pendingKeys.add(key);
    }

    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * The builder is created once and reused, so text and progress set on it carry into every
     * later build until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Counts one more active download and keeps the service
    // in the foreground with the given notification
    private void startForegroundService(Notification notification) {
        // Counting happens here, so each call must be matched by one release in a receiver before
        // the notification is removed.
        activeDownloads++;

        // This private method overloads Context.startForegroundService(Intent) by parameter type
        // and starts no service; it shares its notification id with the progress updates, so
        // repeated calls replace one notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, a null or empty key is ignored, and a map registered under an
     * existing name replaces the old one.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.ALREADY_IN_CACHE");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromURI, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.DOWNLOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.LOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FILENAME", filePath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;

        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }

        return result;
    }

    /**
     * Shares the ERROR action with broadcastError; listeners tell them apart by FILE holding a key
     * or being empty.
     */
    final void broadcastErrorMessage(String file, String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FILE", file);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FILE", /* empty */ "");

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.DELETED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FROM_URI", fromURI);
        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filePath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralronia.alkahefpaset2.AudioCache.broadcast.CANCELLED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.ralronia.alkahefpaset2.extra.FILENAME", filePath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switches the active cache map to the one registered for a cache file.
     *
     * @param key the name of the cache file to switch to; if no map is
     *            registered for it, a new one is created and loading starts
     * @param readCache {@code true} to merge the current map's entries into
     *                  an already registered map before switching
     */
    final void switchCacheFile(String key, boolean readCache) {
        AudioCacheMap otherMap = getCacheMap(key);
        // Switching to "b.cache" with nothing registered creates an empty map, registers it and
        // starts the loader; when LOADED arrives for the current file, this method runs again and
        // adopts whatever map is registered under that name by then.
        if (otherMap == null) {
            // new file, need to load it in

            // create cacheMap
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;

            // register it as the new default cache map
            registerCacheMap(key, cacheMap);

            // start loading
            startLoading(key);
        } else {
            // it is in the map already, just switch cacheMap
            otherMap.deleteListener = deleteListener;
            otherMap.statusListener = statusListener;

            if (readCache && cacheMap != null && otherMap != cacheMap) {
                // do a "merge" of the maps
                otherMap.merge(cacheMap);
            }

            cacheMap = otherMap;
        }

        // currentFile changes on both paths, so later download requests are stamped with the new
        // name.
        currentFile = key;
    }

    /**
     * Returns true when the key is already in flight, already cached with its file on disk, or a
     * download request was sent; returns false for a null map, a null or empty URL, or no
     * connectivity.
     */
    public final boolean startDownload(String url_, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url_)) {
            // download must still be in progress
            return true;
        }

        if (cacheMap != null && url_ != null && url_.length() > 0) {
            // An entry whose file flag is set but whose file is missing on disk falls through and
            // is downloaded again.
            if (!overwrite && cacheMap.hasFile(url_)) {
                // already saved as a complete file in cache
                String path = cacheMap.getPath(url_);
                File file = new File(path);

                if (file != null && file.exists()) {
                    // file is already downloaded at this point; change state back to 'ready'
                    cacheMap.setStatus(url_, CacheItem.Status.READY);

                    broadcastAlreadyInCache(url_, path);

                    return true;
                }
            }

            // No request is made, and false is returned, when ConnectivityChecker.isAvailable() is
            // false.
            if (ConnectivityChecker.isAvailable()) {
                // change status to queued
                cacheMap.setStatus(url_, CacheItem.Status.QUEUED);

                // make sure the destination directory exists
                File filepath = new File(cacheMap.getDirectory());

                if (filepath != null) {
                    filepath.mkdirs();
                }

                String path = cacheMap.createPath(url_);

                // The path is stored on the item first and read back for TO_PATH, so the request
                // and the map agree on the destination.
                cacheMap.setPath(url_, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.ralronia.alkahefpaset2.extra.FROM_URI", url_);
                intent.putExtra("com.ralronia.alkahefpaset2.extra.TO_PATH", cacheMap.getPath(url_));
                intent.putExtra("com.ralronia.alkahefpaset2.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.ralronia.alkahefpaset2.extra.AUDIO_CACHE_FILENAME", currentFile);

                intent.putExtra("com.ralronia.alkahefpaset2.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.ralronia.alkahefpaset2.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.ralronia.alkahefpaset2.extra.OVERWRITE", false /* overwrite */);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");

                intent.putStringArrayListExtra("com.ralronia.alkahefpaset2.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Counted and shown only once the request is sent, so that each count meets
                // the terminal broadcast that ends it.
                startForegroundService(getNotificationBuilder().setContentText("").build());

                // add the request to file downloader queue
                startService(intent);

                // From here isPending(url_) is true, so a repeat call returns at the top without a
                // second request or a second count.
                addPendingKey(url_);

                return true;
            }
        }

        return false;
    }

    /**
     * Requests the item without overwrite or autoplay, so an item whose file is already on disk is
     * only set back to READY.
     */
    public final boolean downloadItem(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true as soon as the map says the item has a file, before any deletion result is
     * known; the outcome arrives later as a DELETED or ERROR broadcast. Nothing happens without
     * connectivity.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.hasFile(key)) {
                    result = true;

                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file != null) {
                            // When the file is already gone, the flags are cleared at once and no
                            // DELETED broadcast is sent.
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean value) {
                                        // On success the file flag is cleared before the status
                                        // change, the same order used when a download completes.
                                        if (value) {
                                            // clear the item's 'has a file' flag
                                            cacheMap.setHasFile(key, false);

                                            cacheMap.setStatus(key, CacheItem.Status.READY);

                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // just mark the file as deleted

                                // clear the item's 'has a file' flag
                                cacheMap.setHasFile(key, false);

                                cacheMap.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Once onDestroy has cleared the map, these accessors return CacheItem.empty(), false or empty
     * strings instead of reading it.
     */
    public final CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final boolean hasFile(String key) {
        return cacheMap != null ? cacheMap.hasFile(key) : false;
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getItemKey(String key) {
        return cacheMap != null ? cacheMap.getKey(key) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * The update methods do nothing once the map is gone; otherwise each passes its values
     * straight to the current map.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setHasFile(key, value);
        }
    }

    public final void updateItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void updateItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void updateItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
}
