/*
 * Keeps the in-memory cache map of one audio cache file at a time, downloads audio into it, and
 * works with separate loader, saver, updater and downloader services through local broadcasts.
 * Requests arrive as onStartCommand actions or as direct calls on the bound service. Four inner
 * receivers, registered in onCreate, take the other services' results and update the shared state:
 * currentMap, pendingDownloads, activeDownloadCount and the names of the load and save in
 * progress. They then rebroadcast the outcome under the AudioCache actions. Maps are shared by
 * cache file name through the static cacheMaps. The service enters the foreground when a download
 * starts, and when the last one ends it saves any changes and leaves the foreground.
 */
package com.veldetro.mylenefarmermusique;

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

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Handles results from the loader service. A plain LOADED switches to the file; a request
     * flagged with EXTRA_MERGE_AND_DELETE instead imports a second file into the current cache.
     * CANCELLED, and the non-merge FILE_NOT_FOUND and ERROR, act only when the name matches
     * loadingFileName, so results for a name no longer awaited are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge and delete requested: merge the loaded map into the current one,
                        // then delete the loaded cache file
                        boolean successful = false;

                        // The loaded file must differ from currentFileName because it is deleted
                        // afterwards. If it names the current file, or no map for it is in
                        // cacheMaps, nothing happens and no LOADED is broadcast.
                        if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            final AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);

                            if (newMap != null) {
                                // The loaded map replaces currentMap below, so it takes over this
                                // service's listeners first.
                                newMap.deleteListener = AudioCacheService.this.mapDeleteListener;
                                newMap.statusListener = AudioCacheService.this.statusBroadcaster;

                                // The merge is skipped when the loaded map is already current or
                                // there is no current map. Example: with cache "a" current and "b"
                                // loaded, the map of "b" merges from the map of "a", becomes
                                // currentMap, and is stored under "a". currentFileName keeps its
                                // name while holding the combined data.
                                if (newMap != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                    newMap.mergeFrom(AudioCacheService.this.currentMap);
                                }

                                AudioCacheService.this.currentMap = newMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);

                                // The loaded file is found in the app's private files directory
                                // through getFileStreamPath. A FileDeleteTask deletes it and its
                                // empty callback ignores the result, so a failed delete leaves the
                                // file without any broadcast.
                                final File saveFile = AudioCacheService.this.getFileStreamPath(fileName);
                                final String savePath = saveFile.getAbsolutePath();

                                if (saveFile.exists()) {
                                    final FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onResult(final boolean result) {
                                                }
                                            });
                                    fileDeleteTask.execute(savePath);
                                }

                                // Flagging the name lets hasNotFoundFlag report it later. Removing
                                // its cacheMaps entry leaves the combined map reachable only under
                                // the current name.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }

                                successful = true;
                            }
                        }

                        if (successful) {
                            // Bumping lastUseTime makes hasChangedSinceSave true, so the next
                            // saveIfNeeded writes the merged map.
                            AudioCacheService.this.lastUseTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else {
                        // Normal load requested, so modify current map
                        if (fileName.equals(AudioCacheService.this.currentFileName)) {
                            // A plain LOADED applies only to the file already chosen as current,
                            // and unlike the other loader results it does not check
                            // loadingFileName. switchToFile runs while loadingFileName still holds
                            // its name. If switchToFile finds no map and calls loadFile for a name
                            // equal to loadingFileName, that call is dropped as a repeat.
                            AudioCacheService.this.switchToFile(fileName, true);

                            // A load deferred behind a save is satisfied by this result, so it is
                            // cleared and the saver receiver will not start it again.
                            if (fileName.equals(AudioCacheService.this.pendingPlayFileName)) {
                                AudioCacheService.this.pendingPlayFileName = "";
                            }

                            AudioCacheService.this.lastUseTime = System.currentTimeMillis();

                            AudioCacheService.this.broadcastLoaded(fileName);

                            // Cleared only after the LOADED broadcast. From then on, a new
                            // loadFile for this name is no longer dropped as a repeat.
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // Only the load still awaited is reported. A late CANCELLED for an earlier name
                // leaves loadingFileName alone.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // For a merge request, a missing file is only recorded in preferences. fileName
                // may be null here, and markNotFound ignores a null name. A normal load instead
                // reports a generic error and frees loadingFileName.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)) {
                    // Special merge request, do nothing on failure
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver service, but only for the name in savingFileName. Results for
     * any other name are ignored, including a save whose name startSaver has since replaced. Each
     * outcome ends the save and then runs any load that loadFile deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Recording the save time makes hasChangedSinceSave false until a later status
                    // change moves lastUseTime past it. Example: last use at 1000 and save at 1200
                    // gives 1000 > 1200, which is false, so saveIfNeeded skips.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);

                    // savingFileName must be cleared before loadFile, because loadFile defers any
                    // request for the name being saved; otherwise the deferred name would only be
                    // parked again. pendingPlayFileName is also cleared after the call, which
                    // drops it even when loadFile ignored it as a repeat of the load in progress.
                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingPlayFileName != null && AudioCacheService.this.pendingPlayFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingPlayFileName);

                        AudioCacheService.this.pendingPlayFileName = "";
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Cancellation ends the save without updating lastSaveTime, so changes still
                    // count as unsaved and a later saveIfNeeded writes them.
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingPlayFileName != null && AudioCacheService.this.pendingPlayFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingPlayFileName);

                        AudioCacheService.this.pendingPlayFileName = "";
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // The error is reported generically and lastSaveTime is left unchanged, so a
                    // later saveIfNeeded tries again if changes exist.
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.pendingPlayFileName != null && AudioCacheService.this.pendingPlayFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingPlayFileName);

                        AudioCacheService.this.pendingPlayFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which writes a finished download into a cache file that is
     * not loaded. Keys are download URLs. Only keys in pendingDownloads affect
     * activeDownloadCount. A SAVED for any other key is still rebroadcast as downloaded, while
     * CANCELLED and ERROR for such keys are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

                    // The autoplay PendingIntent travels in the extras and is sent before the
                    // downloaded broadcast. If it has been cancelled, it is skipped without
                    // notice.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            // pendingDownloads goes back to null once empty. isPendingDownload
                            // treats null as empty, and addPendingDownload creates the set again
                            // when needed.
                            AudioCacheService.this.pendingDownloads.remove(key);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // The count is clamped at zero, so an extra decrement cannot leave it
                        // negative. When the last active download ends, unsaved changes are
                        // written and stopForeground(true) removes the download notification.
                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            // Save changes
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            // Save changes
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            // Save changes
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events for all downloads. isCurrentFile marks events whose echoed cache
     * file name equals currentFileName. An event is relevant when its URL is non-empty and it
     * either belongs to the current file or is already listed in currentMap. The five action
     * strings differ, so at most one branch runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean relevant;
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //
                // Downloading
                //
                // Check if this is a relevant file
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                relevant = fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.hasItem(fromUri));

                if (relevant) {
                    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    // Only the pending set grows here; download already raised
                    // activeDownloadCount. Adding a URL that is already in the set has no effect.
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                    AudioCacheService.this.addPendingDownload(fromUri);

                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //
                // Downloaded
                //
                // Check if this is a relevant file
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                relevant = fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.hasItem(fromUri));

                if (relevant) {
                    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    // The stored flag makes isStored true for the URL. While the file exists, a
                    // later download call for it then returns early with ALREADY_IN_CACHE.
                    currentMap.setFlag(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // This is decided before the URL leaves pendingDownloads, because removing it
                    // first would make isPendingDownload false and the count would never fall. A
                    // URL that is neither pending nor from the current file leaves the count
                    // unchanged.
                    boolean decrementDownloadCount = (isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri));

                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                    if (decrementDownloadCount) {
                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            // Save changes
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // This runs even when the event was not relevant. A URL downloaded for another
                // cache file is passed to the updater to record there, including one that
                // currentMap also lists. All incoming extras are copied, autoplay ones included,
                // before the three keys below are set.
                if (!isCurrentFile) {
                    // File was downloaded into a cache that is not loaded, so update its storage directly
                    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    // The cache name, URL and path must all be non-empty, otherwise nothing is
                    // forwarded.
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        final Intent queueIntent = new Intent("com.veldetro.mylenefarmermusique.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            queueIntent.putExtras(intent.getExtras());
                        }

                        queueIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                        queueIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                        queueIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, queueIntent);
                    }
                }
            }

            if ("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //
                // In progress
                //
                // Check if this is a relevant file
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                relevant = fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.hasItem(fromUri));

                if (relevant) {
                    final long bytesDownloaded = intent.getLongExtra("com.veldetro.mylenefarmermusique.extra.PROGRESS_BYTES", 0L);
                    final long bytesTotal = intent.getLongExtra("com.veldetro.mylenefarmermusique.extra.TOTAL_BYTES", 0L);

                    final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // Example: "/files/cache/track.tmp" gives "track.tmp". "C:\a\b.mp3" has no
                    // '/', so the search falls back to '\' and gives "b.mp3". A path with no
                    // separator is used whole, and a null path shows an empty text.
                    String fileName = "";
                    if (toPath != null) {
                        int pathIndex;

                        pathIndex = toPath.lastIndexOf('/');
                        if (pathIndex < 0) {
                            // Try '\'
                            pathIndex = toPath.lastIndexOf('\\');
                        }

                        if (pathIndex >= 0) {
                            fileName = toPath.substring(pathIndex + 1);
                        } else {
                            // No path separator, use full string
                            fileName = toPath;
                        }
                    }

                    // The notification reuses the foreground id, so each update replaces the
                    // foreground notification in place. Byte counts are cast to int for
                    // setProgress.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //
                // Cancelled
                //
                // Check if this is a relevant file
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                relevant = fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.hasItem(fromUri));

                if (relevant) {
                    // Unlike DOWNLOADED, the URL leaves pendingDownloads only in the branch that
                    // lowers the count.
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean decrementDownloadCount = (isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri));

                    if (decrementDownloadCount) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            // Save changes
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.ERROR".equals(action)) {
                //
                // Error
                //
                // Check if this is a relevant file
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                relevant = fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentMap.hasItem(fromUri));

                if (relevant) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // The status is set to ERROR first. The downloader's message, if any, is sent
                    // under EXTRA_FILE; without one, broadcastError sends an empty EXTRA_FILE.
                    String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean decrementDownloadCount = (isCurrentFile || AudioCacheService.this.isPendingDownload(fromUri));

                    if (decrementDownloadCount) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);

                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloadCount--;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            // Save changes
                            AudioCacheService.this.saveIfNeeded();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * All outgoing broadcasts share this prefix and go only through the local broadcast manager,
     * so they stay within this process.
     */
    final private static String BROADCAST_PREFIX = "com.veldetro.mylenefarmermusique.AudioCache.broadcast.";

    final public static String BROADCAST_LOADED = AudioCacheService.BROADCAST_PREFIX + "LOADED";
    final public static String BROADCAST_ERROR = AudioCacheService.BROADCAST_PREFIX + "ERROR";
    final public static String BROADCAST_SAVED = AudioCacheService.BROADCAST_PREFIX + "SAVED";
    final public static String BROADCAST_CANCELLED = AudioCacheService.BROADCAST_PREFIX + "CANCELLED";
    final public static String BROADCAST_DOWNLOADING = AudioCacheService.BROADCAST_PREFIX + "DOWNLOADING";
    final public static String BROADCAST_DOWNLOADED = AudioCacheService.BROADCAST_PREFIX + "DOWNLOADED";
    final public static String BROADCAST_ALREADY_IN_CACHE = AudioCacheService.BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    /**
     * These two actions are private, so receivers must match the full string.
     */
    final static private String BROADCAST_STATUS_CHANGE = AudioCacheService.BROADCAST_PREFIX + "STATUS_CHANGE";
    final static private String BROADCAST_DELETED = AudioCacheService.BROADCAST_PREFIX + "DELETED";

    /**
     * Actions handled by onStartCommand; any other action is accepted and ignored.
     */
    public final static String ACTION_START = "com.veldetro.mylenefarmermusique.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.veldetro.mylenefarmermusique.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.veldetro.mylenefarmermusique.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.veldetro.mylenefarmermusique.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.veldetro.mylenefarmermusique.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.veldetro.mylenefarmermusique.AudioCache.action.DELETE";

    /**
     * Extra keys shared with callers and with the loader, saver, updater and downloader services.
     */
    public final static String EXTRA_FILENAME = "com.veldetro.mylenefarmermusique.extra.FILENAME";
    public final static String EXTRA_FROM_URI = "com.veldetro.mylenefarmermusique.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.veldetro.mylenefarmermusique.extra.TO_PATH";
    public final static String EXTRA_OVERWRITE = "com.veldetro.mylenefarmermusique.extra.OVERWRITE";

    public static final String EXTRA_MERGE_AND_DELETE = "com.veldetro.mylenefarmermusique.extra.MERGE_AND_DELETE";

    public final static String EXTRA_ONLY_IF_CHANGED = "com.veldetro.mylenefarmermusique.extra.ONLY_IF_CHANGED";

    public static final String EXTRA_STATUS = "com.veldetro.mylenefarmermusique.extra.STATUS";

    public static final String EXTRA_FILE = "com.veldetro.mylenefarmermusique.extra.FILE";

    /**
     * Private extra keys. Some still reach the updater, because downloader extras are copied into
     * its intent.
     */
    final private static String EXTRA_KEY = "com.veldetro.mylenefarmermusique.extra.KEY";
    final private static String EXTRA_PATH = "com.veldetro.mylenefarmermusique.extra.PATH";
    final private static String EXTRA_AUTOPLAY = "com.veldetro.mylenefarmermusique.extra.AUTOPLAY";
    final private static String EXTRA_AUTOPLAY_INTENT = "com.veldetro.mylenefarmermusique.extra.AUTOPLAY_INTENT";
    final private static String EXTRA_AUDIO_CACHE_FILENAME = "com.veldetro.mylenefarmermusique.extra.AUDIO_CACHE_FILENAME";
    final private static String EXTRA_ERROR_MESSAGE = "com.veldetro.mylenefarmermusique.extra.ERROR_MESSAGE";

    final private static String PREFERENCES_NAME = "AudioCacheService";
    /**
     * Each cache file gets one boolean preference, keyed by this prefix plus the file name.
     */
    final private static String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Used both for the channel created on Android O and later and for the notification builder,
     * so the two always match.
     */
    final private static String DOWNLOAD_CHANNEL_ID = "audio_cache";

    /**
     * Static, so maps registered here outlive a single service instance within the process and can
     * be found by cache file name. It is created on the first putCacheMap, and ConcurrentHashMap
     * allows access from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The cache file that currentMap stands for; it is empty until switchToFile picks one.
     * Requests that give no file name fall back to it.
     */
    String currentFileName = "";

    /**
     * A load requested while that same file was being saved. The saver receiver runs it once the
     * save ends.
     */
    private String pendingPlayFileName = "";
    /**
     * The names of the save and load in progress, or empty when there are none. They stay null
     * until onCreate registers the receivers. The checks call equals on the other string, so a
     * null here only fails to match.
     */
    private String savingFileName;
    private String loadingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs with a download in flight, or null when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads started by download that have not yet been reported as finished. When
     * it drops to zero, the service saves and leaves the foreground.
     */
    private int activeDownloadCount;

    /**
     * Timestamps in milliseconds that hasChangedSinceSave compares.
     */
    private long lastUseTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    /**
     * Created once and reused, so values set on it persist across builds. For example, a progress
     * bar set by a PROGRESS broadcast still shows on the next download's foreground notification
     * until new progress arrives.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Declared before currentMap so it is already assigned when the field initializer below hands
     * it to the first map; Java runs field initializers in order.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                // The failure message names the path, and broadcastErrorMessage sends it keyed by
                // the item.
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This map starts without a status listener because statusBroadcaster is declared after it;
     * onCreate attaches one.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Every status change counts as a modification: lastUseTime moves forward, so the next
     * saveIfNeeded writes the cache. This needs broadcastManager, which onCreate sets.
     */
    private AudioCacheController.StatusListener statusBroadcaster = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastUseTime = System.currentTimeMillis();

            final Intent statusIntent = new Intent();
            statusIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusIntent);

            if (null != externalStatusListener) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Only one outside listener is kept; setStatusListener replaces it, and passing null removes
     * it.
     */
    private AudioCacheController.StatusListener externalStatusListener;

    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        externalStatusListener = listener;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry stored under the name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * filename must not be null, since its length is read first. Names that were never marked read
     * as false.
     */
    static boolean hasNotFoundFlag(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
            }
        }

        return false;
    }

    /**
     * apply writes the flag asynchronously. Nothing in this class ever clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Any status change after the last finished save makes this true. A fresh instance, with both
     * times at zero, reports false.
     */
    private boolean hasChangedSinceSave() {
        return lastUseTime > lastSaveTime;
    }

    private void saveIfNeeded() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered in cacheMaps under the name before the saver starts. A save under a different
     * name replaces savingFileName, so the earlier save's results no longer match and are ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(AudioCacheService.this.savingFileName)) {
            final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);

            savingFileName = filename;

            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Low importance, ongoing, alerts only once and shows no time, so frequent progress
            // updates stay quiet.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet drops duplicate URLs, so a DOWNLOADING event after download has already added the
     * URL still leaves one entry.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    final void broadcastLoaded(String fileName) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * A generic failure: EXTRA_FILE is empty, unlike broadcastErrorMessage, which names the key
     * and carries a message.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Saves currentMap under whatever name is given. A name other than currentFileName therefore
     * stores the current data under that name and registers it in cacheMaps.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * A repeated request for the name already loading is dropped. loadingFileName is cleared by
     * the loader's result broadcasts. The request also satisfies a matching deferred load. A load
     * of the file being saved is deferred in pendingPlayFileName until the save ends.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(savingFileName)) {
            pendingPlayFileName = filename;
            return;
        }

        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.loadingFileName)) {
            final Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);

            loadingFileName = filename;

            startService(loaderIntent);

            if (filename.equals(pendingPlayFileName)) {
                pendingPlayFileName = "";
            }
        }
    }

    /**
     * If a map is registered for the name, it becomes current after taking over the service's
     * listeners and, when allowImport is set, merging from the previous map. If none is
     * registered, an empty map stands in and loadFile asks the loader for the file.
     * currentFileName is set last in both cases.
     */
    final void switchToFile(String fileName, boolean allowImport) {
        final AudioCacheMap fileMap = AudioCacheService.getCacheMap(fileName);

        if (fileMap == null) {
            currentMap = new AudioCacheMap(mapDeleteListener);
            currentMap.statusListener = AudioCacheService.this.statusBroadcaster;
            AudioCacheService.putCacheMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            // Maps kept in cacheMaps may have had their listeners cleared by onDestroy, so both
            // are set again.
            fileMap.deleteListener = AudioCacheService.this.mapDeleteListener;
            fileMap.statusListener = AudioCacheService.this.statusBroadcaster;

            // Import from previously used map
            if (allowImport && currentMap != null && fileMap != currentMap) {
                fileMap.mergeFrom(currentMap);
            }

            currentMap = fileMap;
        }

        currentFileName = fileName;
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastErrorMessage(String fileUrl, String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, fileUrl);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final boolean isPendingDownload(String url) {
        // A null URL or a null set reads as not pending.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    public final boolean hasItem(String key) {
        // These accessors delegate to currentMap and return neutral values when it is null, as it
        // is after onDestroy.
        if (null != currentMap) {
            return currentMap.hasItem(key);
        }

        return false;
    }

    public final CacheItem getItem(String key) {
        if (null != currentMap) {
            return currentMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (null != currentMap) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean isStored) {
        if (null != currentMap) {
            currentMap.setFlag(key, isStored);
        }
    }

    public final void updateProgress(String key, int progress) {
        if (null != currentMap) {
            currentMap.setProgress(key, progress);
        }
    }

    public final boolean isStored(String key) {
        if (null != currentMap) {
            return currentMap.isStored(key);
        }

        return false;
    }

    public final String getCachePath(String key) {
        if (null != currentMap) {
            return currentMap.getPath(key);
        }

        return "";
    }

    /**
     * Returns true when the URL is already downloading, is already cached, or a download was
     * started. Returns false for a null or empty URL, a null map, or no connection. The cached
     * shortcut applies only without overwrite and when the stored file still exists, so a stored
     * item whose file is gone is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent intent) {
        if (isPendingDownload(url)) {
            // File is already downloading
            return true;
        }

        if (currentMap != null && url != null && url.length() > 0) {
            if (!overwrite && currentMap.isStored(url)) {
                String path = currentMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // This path marks the item READY and sends ALREADY_IN_CACHE with the existing
                    // path, without touching the foreground state or the count.
                    currentMap.setStatus(url, CacheItem.CacheStatus.READY);

                    final Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                    alreadyIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(alreadyIntent);

                    return true;
                }
            }

            if (ConnectivityCheck.isConnected()) {
                // The count is raised and the service enters the foreground only when a download
                // starts, so that its receivers lower the count again when it ends.
                activeDownloadCount++;

                Notification notification = getNotificationBuilder().setContentText("").build();

                // Ensure service is placed in foreground
                startForeground(R.id.audio_download_notification, notification);

                // The item stays QUEUED until the downloader reports DOWNLOADING. The cache
                // directory is created if it does not exist.
                currentMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

                File cacheDir = new File(currentMap.getCacheDir());
                cacheDir.mkdirs();

                String path = currentMap.getTempPath(url);
                // The item's path is set to the temporary download path before the downloader
                // starts, and the same path is passed as the destination.
                currentMap.setPath(url, path);

                final Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                downloaderIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, currentMap.getPath(url));
                downloaderIntent.putExtra("com.veldetro.mylenefarmermusique.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
                downloaderIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloaderIntent.putExtra("com.veldetro.mylenefarmermusique.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    downloaderIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, intent);
                }

                downloaderIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.veldetro.mylenefarmermusique.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                AudioCacheService.this.startService(downloaderIntent);

                // The URL joins pendingDownloads only after the downloader is started. The
                // receiver's DOWNLOADING branch adds it as well, which the set absorbs.
                AudioCacheService.this.addPendingDownload(url);

                return true;
            }
        }

        return false;
    }

    public final boolean queueDownload(String url) {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return download(url, false, false, null);
    }

    public final boolean deleteCached(final String key) {
        // Returns false unless the map exists, the key is non-empty, a connection is available and
        // the item is stored. Otherwise it returns true at once, before any deletion finishes, and
        // the outcome arrives later as DELETED or as an error message. A stored item with an empty
        // path returns true with nothing changed.
        if (currentMap != null && key != null && key.length() > 0 && ConnectivityCheck.isConnected() && currentMap.isStored(key)) {
            final String path = currentMap.getPath(key);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                currentMap.setFlag(key, false);
                                currentMap.setStatus(key, CacheItem.CacheStatus.READY);

                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // The file is already gone, so the item is reset directly and no DELETED
                    // broadcast is sent.
                    currentMap.setFlag(key, false);
                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                }

                return true;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter;

        // Set first, because the receivers and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityCheck.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY_MAP, is replaced so that the service writes to a map
        // of its own.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(mapDeleteListener);
        }

        currentMap.statusListener = AudioCacheService.this.statusBroadcaster;

        // Each receiver is created and registered at most once per instance; onDestroy unregisters
        // it and sets the field back to null.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // A new instance has no save or load in progress, so these names start as empty
                // strings.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.veldetro.mylenefarmermusique.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result arrives during teardown. As a result, this
        // instance never sees the outcome of the save started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes
        saveIfNeeded();

        // The save runs first because saveIfNeeded reads currentMap. The listeners are detached
        // because the map may stay in cacheMaps and would otherwise keep calling into this
        // destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default handling runs; maps held in cacheMaps are not released.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Both the intent and its action must be non-null, because equals is called on the action
        // directly.
        final String action = intent.getAction();
        String fileName;

        // START does no work beyond starting the service, which runs onCreate on the first start.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);

            // A missing or empty name falls back to currentFileName. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
            // completed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || AudioCacheService.this.hasChangedSinceSave()) {
                AudioCacheService.this.saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            fileName = intent.getStringExtra(EXTRA_FILENAME);

            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            AudioCacheService.this.loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // valueOf throws for a null or unknown status name, and the exception is not caught
            // here.
            AudioCacheService.this.setItemStatus(intent.getStringExtra(EXTRA_FROM_URI), CacheItem.CacheStatus.valueOf(intent.getStringExtra(EXTRA_STATUS)));
        } else if (action.equals(ACTION_DOWNLOAD)) {
            AudioCacheService.this.download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            AudioCacheService.this.deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Set in onCreate and null before it; every broadcast helper and receiver path depends on it.
     */
    LocalBroadcastManager broadcastManager;
}
