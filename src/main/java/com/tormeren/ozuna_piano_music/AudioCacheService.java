/*
 * Keeps an in-memory audio cache map for the current cache file and coordinates the separate
 * loader, saver, downloader and updater services through local broadcasts. Requests arrive as
 * start intents in onStartCommand or as direct calls on the bound API. Each helper service then
 * starts, and its outcome comes back to one of four receivers, which update the map, re-send
 * AudioCache broadcasts and count foreground downloads. The receivers and request methods share
 * the current map and its file name, the in-flight load, save and queued names, the pending URL
 * set, the active download count and two timestamps that decide whether a save is needed. A static
 * registry keyed by file name holds maps between calls: startSaver fills it before the saver
 * starts, and the loader receiver reads it after a LOADED broadcast.
 */
package com.tormeren.ozuna_piano_music;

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
 * Serves the cache both as a started service driven by action intents and as a bound AudioCacheApi
 * returned through onBind.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles loader outcomes in two modes. With MERGE_AND_DELETE, another cache file is folded
     * into the current map and then removed. Without it, the load only counts when it is for
     * currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                // A missing or empty file name drops the LOADED event in both modes.
                if (filename != null && filename.length() > 0) {
                    // Merge loads come only from startMergeLoader, which never sets
                    // loadingFilename, so this branch leaves loadingFilename alone.
                    if (intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // A merge of the current file into itself is skipped, so success stays
                        // false and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap loadMap = AudioCacheService.getCacheMap(filename);
                            if (loadMap != null) {
                                // The loaded map is about to become the live map, so it gets this
                                // service's listeners before any merge can change item states.
                                loadMap.fileDeleteListener = AudioCacheService.this.fileDeleteListener;
                                loadMap.statusListener = AudioCacheService.this.statusListener;
                                // When the loaded map and the live map are distinct and the live
                                // one exists, the live entries are merged into the loaded map,
                                // which then replaces it.
                                if (!(loadMap == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                    loadMap.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = loadMap;
                                // The merged map is registered under the current file name, not
                                // the loaded one, so a later save writes it to the current file.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                // The merged-in source file is deleted in the background. The
                                // delete result is ignored, and the name is marked not found
                                // either way.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // The not-found mark makes startMergeLoader skip this name from
                                // now on, so the file is never merged twice.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    // The loaded name's registry entry is dropped, so only the
                                    // current file name points at the merged map.
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Bumping lastModifiedTime marks the merged map as changed, so the next
                        // saveCacheIfChanged writes it out.
                        if (success) {
                            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With merge set to true, entries added to the live map while the load ran
                        // are merged into the loaded map from the registry rather than lost.
                        AudioCacheService.this.switchCacheFile(filename, true);
                        // A queued request for the file that just loaded is already satisfied, so
                        // it is cleared.
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing loadingFilename lets startLoader accept the same name again
                        // later.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                // Only the load being tracked is reported. For example, with loadingFilename "b",
                // a cancellation for "a" is dropped silently.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                // A missing merge source is only marked, so it is not tried again. No error
                // reaches listeners, because the user did not ask for it.
                if (intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename2 = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                // Errors from merge loads are never broadcast. A plain load error is reported only
                // when it matches the tracked load.
                if (!(intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.MERGE_AND_DELETE", false)) && filename2 != null && filename2.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles saver outcomes for the save in flight. Saved, cancelled and failed results all clear
     * savingFilename and then start any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                // A result for a name other than savingFilename is ignored. For example, a save of
                // "a" that was replaced by a save of "b" is dropped here.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a successful save moves lastSavedTime, to the time it started, so
                    // changes made while it ran stay marked. Cancelled or failed saves leave the
                    // cache marked as changed.
                    AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartedTime;
                    // The saver's result is re-sent under the AudioCache action, so clients listen
                    // to one set of actions.
                    Intent evt = new Intent();
                    evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.SAVED");
                    evt.addCategory("android.intent.category.DEFAULT");
                    evt.putExtra("com.tormeren.ozuna_piano_music.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(evt);
                    AudioCacheService.this.savingFilename = "";
                    // A waiting load starts only after the save has finished, whatever its
                    // outcome.
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename2 = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
                if (filename2 != null && filename2.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastGenericError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Static registry from cache file name to map. It outlives any one service instance in the
     * process, is created on the first putCacheMap, and is concurrent so that other threads can
     * read it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Set in onCreate. Every outgoing event and every receiver registration goes through it, so
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The map for currentFilename. It is null only after onDestroy, which is why the public
     * accessors check for null.
     */
    private AudioCacheMap cache;
    /**
     * An empty value means no file has been chosen yet. setMostRecentFilename treats that case
     * specially by merging instead of saving.
     */
    private String currentFilename = "";
    /**
     * Optional callback that statusListener notifies after it broadcasts each status change.
     */
    private AudioCacheApi.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in flight, or "" when there is none. startLoader uses it to refuse
     * duplicates, and the loader receiver uses it to filter results.
     */
    private String loadingFilename;
    /**
     * Bumped on every item status change and on each successful load. isCacheChanged compares it
     * with lastSavedTime.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Attached to every map that becomes current. It turns each deletion result into a DELETED
     * broadcast, or into an ERROR broadcast with a localized message.
     */
    private AudioCacheMap.FileDelete fileDeleteListener = new AudioCacheMap.FileDelete() {
        @Override
        public final void onFileDeleted(String key, String path, boolean status) {
            if (status) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to every current map. Each state change marks the cache as changed, broadcasts
     * STATUS_CHANGE with the enum name and the key, and then calls the optional listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemState status) {
            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
            Intent evt = new Intent();
            evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.STATUS_CHANGE");
            evt.addCategory("android.intent.category.DEFAULT");
            evt.putExtra("com.tormeren.ozuna_piano_music.extra.STATUS", status.name());
            evt.putExtra("com.tormeren.ozuna_piano_music.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(evt);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Name of a load waiting for the current save to finish, or "" when none. Saver outcomes and
     * startLoader clear it.
     */
    private String queuedFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none. startSaver refuses the same name while it is
     * set, but a different name starts a new save and takes its place.
     */
    private String savingFilename;
    /**
     * When the save in flight was started.
     */
    private long savingStartedTime;
    /**
     * Number of downloads holding the foreground. showForegroundNotification adds one per started
     * download, each counted result removes one, and at zero the cache is saved if changed and the
     * foreground is left.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads count toward activeDownloads. It is null rather than empty when nothing
     * is pending.
     */
    private Set<String> pendingUrls;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles outcomes of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * stamped with another cache file. A key still in pendingUrls gives back its foreground slot
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.PATH");
                    // A canceled autoplay PendingIntent is ignored, so the cache update still goes
                    // on.
                    if (intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY", false)) {
                        PendingIntent piAutoplay = intent.getParcelableExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY_INTENT");
                        if (piAutoplay != null) {
                            try {
                                piAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A counted key is removed, and the set is nulled when it empties. The
                    // broadcast goes out before the counter drops, so listeners hear of the file
                    // before any save or foreground stop.
                    if (AudioCacheService.this.isPendingUrl(key)) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Clamped at zero so that extra results cannot drive the count negative.
                        // For example, two results arriving with a count of 1 give 0, then -1,
                        // which is reset to 0.
                        AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    // A key that was not counted is only announced and does not touch the
                    // foreground count.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.KEY");
                // Cancellations for keys that were never counted are ignored. The other file's map
                // is not touched here.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingUrl(key)) {
                    AudioCacheService.this.pendingUrls.remove(key);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCacheIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.KEY");
                // Same release rules as for cancellation. No error broadcast is sent for updater
                // failures.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingUrl(key)) {
                    AudioCacheService.this.pendingUrls.remove(key);
                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                        AudioCacheService.this.pendingUrls = null;
                    }
                    AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCacheIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is current when its AUDIO_CACHE_FILENAME extra,
     * stamped by startDownload, equals currentFilename. Other events still update the live map
     * when that map already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent;
            String action = intent.getAction();
            String current = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as not current, so such events act only on URLs the live map
            // already has.
            if (current == null || !current.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = false;
            } else {
                isCurrent = true;
            }
            if ("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI");
                // When a download is reported as started, its URL is counted as pending again. The
                // ArraySet ignores the duplicate left by startDownload.
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cache.hasItem(url))) {
                    String path = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.DOWNLOADING);
                    AudioCacheService.this.addPendingUrl(url);
                    Intent evt = new Intent();
                    evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.DOWNLOADING");
                    evt.addCategory("android.intent.category.DEFAULT");
                    evt.putExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI", url);
                    evt.putExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(evt);
                }
            }
            if ("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Marks the entry cached and sets its state to DOWNLOADED. The state change
                    // fires statusListener, which also marks the cache as changed.
                    if (isCurrent || AudioCacheService.this.cache.hasItem(url)) {
                        String path = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH");
                        AudioCacheService.this.cache.setCached(url, true);
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY", false)) {
                            PendingIntent piAutoplay = intent.getParcelableExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY_INTENT");
                            if (piAutoplay != null) {
                                try {
                                    piAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URL leaves pendingUrls, because isPendingUrl
                        // is false after the removal and the slot would never be given back.
                        boolean countedTask = isCurrent || AudioCacheService.this.isPendingUrl(url);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        // Only a counted download releases a foreground slot, so a stray result
                        // from another file leaves activeDownloads alone.
                        if (countedTask) {
                            AudioCacheService.this.activeDownloads = AudioCacheService.this.activeDownloads - 1;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is handed to AudioCacheUpdater
                    // with that file's name. This runs even when the live map also held the URL
                    // and was updated above.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH");
                        // All three values must be non-empty. For example, an event with no
                        // AUDIO_CACHE_FILENAME extra is never forwarded.
                        if (!(current == null || current.length() <= 0 || url == null || url.length() <= 0 || path == null || path.length() <= 0)) {
                            Intent updater = new Intent("com.tormeren.ozuna_piano_music.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so the explicit file name,
                                // key and path set next override any copied values with the same
                                // keys.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.tormeren.ozuna_piano_music.extra.AUDIO_CACHE_FILENAME", current);
                            updater.putExtra("com.tormeren.ozuna_piano_music.extra.KEY", url);
                            updater.putExtra("com.tormeren.ozuna_piano_music.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Progress is shown only for downloads this map knows about or that belong to
                    // the current file.
                    if (isCurrent || AudioCacheService.this.cache.hasItem(url)) {
                        long progress = intent.getLongExtra("com.tormeren.ozuna_piano_music.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.tormeren.ozuna_piano_music.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH");
                        // Show only the file name, after the last '/' or '\'
                        String name = "";
                        if (toPath != null) {
                            // A backslash is tried only when no slash is
                            // present. For example, "/a/b/song.mp3" gives "song.mp3", and
                            // "C:\x\tune.ogg" gives "tune.ogg".
                            int start = toPath.lastIndexOf('/');
                            if (start < 0) {
                                start = toPath.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                name = toPath.substring(start + 1);
                            } else {
                                name = toPath;
                            }
                        }
                        NotificationCompat.Builder msg = AudioCacheService.this.getNotificationBuilder().setContentText(name);
                        // The byte counts go straight to the bar as max and current values. For
                        // example, 4,000,000 total and 1,000,000 received fill a quarter of it.
                        msg.setProgress((int) size, (int) progress, false);
                        Notification mUpdate = msg.build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding another one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, mUpdate);
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(url)) {
                        // The state change applies to the live map only when it owns the URL, but
                        // the slot release below depends only on whether the download was counted.
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.CANCELLED);
                    }
                    // Only counted downloads release a foreground slot, also after a switch to
                    // another file. Downloads from other files that were never seen as DOWNLOADING
                    // are left alone.
                    if (isCurrent || AudioCacheService.this.isPendingUrl(url)) {
                        AudioCacheService.this.releaseDownloadSlot(url);
                    }
                }
            } else if ("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.hasItem(url)) {
                        AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.ERROR);
                        String message = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.ERROR_MESSAGE");
                        // With no message, a generic error with an empty FILE extra is sent.
                        // Otherwise the message text goes out in the FILE extra.
                        if (message == null || message.length() <= 0) {
                            AudioCacheService.this.broadcastGenericError();
                        } else {
                            Intent evt = new Intent();
                            evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.ERROR");
                            evt.addCategory("android.intent.category.DEFAULT");
                            evt.putExtra("com.tormeren.ozuna_piano_music.extra.FILE", message);
                            AudioCacheService.this.broadcastManager.sendBroadcast(evt);
                        }
                    }
                    if (isCurrent || AudioCacheService.this.isPendingUrl(url)) {
                        AudioCacheService.this.releaseDownloadSlot(url);
                    }
                }
            }
        }
    }

    /**
     * Capacity given to every new map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Field initializers run before this body, so fileDeleteListener is already set when the first
     * map is built. statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);
        this.pendingUrls = null;
        this.activeDownloads = 0;
        this.updaterReceiver = null;
        this.lastModifiedTime = 0;
        this.lastSavedTime = 0;
        this.listener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. On older versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Download progress makes no sound and stays off the lock screen. The id must match
            // the one used in getNotificationBuilder.
            NotificationChannel audioChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(audioChannel);
        }
        // The map built in the constructor is kept. It is replaced only when it is missing or is
        // the EMPTY_CACHE sentinel.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);
        }
        this.cache.statusListener = this.statusListener;
        // Each receiver is registered once per instance, and the null checks keep a second
        // onCreate call from registering it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.ozuna_piano_music.FileDownloader.broadcast.ERROR");
            // The DEFAULT category matches the category every sender in this program adds to its
            // broadcasts.
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.tormeren.ozuna_piano_music.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter2);
                // Starts with no save in flight, so the first startSaver is never refused.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.LOADED");
            filter3.addAction("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter3.addAction("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.CANCELLED");
            filter3.addAction("com.tormeren.ozuna_piano_music.AudioCacheLoader.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter3);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.SAVED");
            filter4.addAction("com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.CANCELLED");
            filter4.addAction("com.tormeren.ozuna_piano_music.AudioCacheUpdater.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter4);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late result can change state while the service shuts
        // down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // If the map changed, it is put into the static registry and the saver is started, so the
        // data survives this instance.
        saveCacheIfChanged();
        if (this.cache != null) {
            // Detaching the listeners keeps a map held in the registry from calling back into this
            // destroyed service.
            this.cache.statusListener = null;
            this.cache.fileDeleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START only brings the service up and does
        // nothing more.
        String action = intent.getAction();
        if (action.equals("com.tormeren.ozuna_piano_music.AudioCache.action.START")) {
            // The system does not restart the service with a null intent.
            return START_NOT_STICKY;
        }

        if (action.equals("com.tormeren.ozuna_piano_music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
            // An empty or missing name falls back to the current file. If no file is current
            // either, startSaver ignores the empty name.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save starts only when a change is newer than the start
            // of the last successful save.
            if (!onlyIfChanged || isCacheChanged()) {
                queueSave(filename);
            }
        } else if (action.equals("com.tormeren.ozuna_piano_music.AudioCache.action.LOAD_CACHE")) {
            String filename2 = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FILENAME");
            // Same fallback as for saves. An empty result makes startLoader do nothing.
            if ((filename2 == null || filename2.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename2 = this.currentFilename;
            }
            startLoader(filename2);
        } else if (!action.equals("com.tormeren.ozuna_piano_music.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.tormeren.ozuna_piano_music.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.OVERWRITE", false);
                // The returned success flag is dropped, because a started command has no caller to
                // report to.
                startDownload(url, overwrite, intent.getBooleanExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY", false), intent.getParcelableExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.tormeren.ozuna_piano_music.AudioCache.action.DELETE")) {
                deleteFromCache(intent.getStringExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Built once and shared. Each caller changes its content text, so the last setter wins for
     * later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * For example, with a change at 1000, a save started at 1500 that succeeds, and another change
     * at 1700, lastSavedTime is 1500 and 1700 > 1500, so the cache counts as changed.
     */
    private boolean isCacheChanged() {
        // This compares timestamps. A change made after the last successful save started leaves
        // the cache marked as changed.
        return this.lastModifiedTime > this.lastSavedTime;
    }

    /**
     * Switches the live map to another cache file. The same name does nothing. The first file ever
     * chosen merges in what was collected before, and any later switch first registers and saves
     * the old map, then switches without merging.
     */
    public final void setMostRecentFilename(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    // Keeps items added before any file was named by merging them into the chosen
                    // file's map.
                    switchCacheFile(filename, true);
                    return;
                }
                // Registration and save must happen before switchCacheFile replaces this.cache,
                // because queueSave always saves the live map.
                putCacheMap(this.currentFilename, this.cache);
                queueSave(this.currentFilename);
            }
            switchCacheFile(filename, false);
        }
    }

    /**
     * Records in private preferences, under "notfound_" plus the key, that a merge source is
     * missing. The write is applied in the background. Empty keys are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves the live map, whatever key is given, so callers must call it before switching
     * maps.
     */
    private void queueSave(String key) {
        startSaver(key, this.cache);
    }

    /**
     * Puts the map into the static registry under key, and only then starts the saver with just
     * the file name. The start time kept here is what a successful save copies into lastSavedTime.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            intent.putExtra("com.tormeren.ozuna_piano_music.extra.FILENAME", key);
            this.savingFilename = key;
            this.savingStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a plain load unless the name is empty or already loading. For example, a second
     * LOAD_CACHE for the file being loaded is ignored. The name is recorded so the loader receiver
     * can match its result.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tormeren.ozuna_piano_music.extra.FILENAME", key);
            this.loadingFilename = key;
            startService(intent);
            if (key.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Makes key's map current. A registered map is reused, with the listeners reattached and the
     * live entries merged in when merge is true. With no registered map, an empty map is
     * registered and a load is started to fill it.
     */
    private void switchCacheFile(String key, boolean merge) {
        AudioCacheMap temp = getCacheMap(key);
        if (temp == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.fileDeleteListener);
            this.cache.statusListener = this.statusListener;
            putCacheMap(key, this.cache);
            // The empty map stays live while the load runs. When LOADED arrives, switchCacheFile
            // with merge true folds its entries into the loaded map.
            startLoader(key);
        } else {
            temp.fileDeleteListener = this.fileDeleteListener;
            temp.statusListener = this.statusListener;
            if (!(!merge || this.cache == null || temp == this.cache)) {
                temp.mergeFrom(this.cache);
            }
            this.cache = temp;
        }
        // Set in both branches, after the map change, so downloads started from now on are stamped
        // with the new file.
        this.currentFilename = key;
    }

    /**
     * Saves the live map under the current file only if it changed. With no current file,
     * startSaver ignores the empty name.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Each call takes one slot, and every call reuses the same notification id, so there is only
     * ever one foreground notification.
     */
    private void showForegroundNotification(Notification mNotification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, mNotification);
    }

    /**
     * Gives back a counted download's foreground slot. The last one saves the cache if it changed
     * and leaves the foreground.
     */
    private void releaseDownloadSlot(String url) {
        // Removal is skipped when the set is already null. The count still drops, because the
        // caller has already checked that the download was counted.
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty()) {
                this.pendingUrls = null;
            }
        }
        this.activeDownloads = this.activeDownloads - 1;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * These delegates do nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String key, int percent, CacheItem.CacheItemState state) {
        if (this.cache != null) {
            this.cache.setProgress(key, percent, state);
        }
    }

    public final void setProgress(String key, int percent) {
        if (this.cache != null) {
            this.cache.setProgress(key, percent);
        }
    }

    public final void setState(String key, CacheItem.CacheItemState state) {
        if (this.cache != null) {
            this.cache.setState(key, state);
        }
    }

    public final void setCached(String key, boolean cached) {
        if (this.cache != null) {
            this.cache.setCached(key, cached);
        }
    }

    /**
     * After onDestroy, these queries return neutral values: an empty item, false, or "".
     */
    public final CacheItem getCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final String getCachePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getCacheRelativePath(String key) {
        if (this.cache != null) {
            return this.cache.getRelativePath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * The set is created on the first add. Adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    final boolean isPendingUrl(String url) {
        // A null URL or a missing set both mean not pending.
        if (this.pendingUrls == null || url == null || !this.pendingUrls.contains(url)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * started. Returns false with no map, an empty URL or no connection. A cached entry whose file
     * is gone is downloaded again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent piAutoplay) {
        // A repeat request for a pending URL succeeds without starting a second download or taking
        // another slot.
        if (isPendingUrl(url)) {
            return true;
        }
        if (this.cache == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cache.isCached(url)) {
            String existing = this.cache.getFilePath(url);
            // A cached flag alone is not trusted, so the file on disk is checked before READY and
            // ALREADY_IN_CACHE are reported.
            if (new File(existing).exists()) {
                this.cache.setState(url, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(url, existing);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // The foreground slot is taken only for a download that starts, because only its
        // FileDownloader result gives it back.
        NotificationCompat.Builder msg = getNotificationBuilder().setContentText("");
        Notification mNotification = msg.build();
        showForegroundNotification(mNotification);
        this.cache.setState(url, CacheItem.CacheItemState.QUEUED);
        // The cache directory is created before the temp path is made and the downloader is
        // started.
        new File(this.cache.getDirectory()).mkdirs();
        String temppath = this.cache.createTempPath(url);
        this.cache.setTempPath(url, temppath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI", url);
        // The downloader gets the final file path. The temp path is kept only in the map entry.
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH", this.cache.getFilePath(url));
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY", autoplay);
        // Stamps the download with the current file, so that its results can later be told apart
        // after a switch.
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.TIMESTAMP", System.currentTimeMillis());
        if (piAutoplay != null) {
            intent.putExtra("com.tormeren.ozuna_piano_music.extra.AUTOPLAY_INTENT", piAutoplay);
        }
        // The caller's overwrite flag only bypasses the cache check above. The downloader is
        // always told false.
        intent.putExtra("com.tormeren.ozuna_piano_music.extra.OVERWRITE", false);
        ArrayList<String> mimetypes = new ArrayList<>();
        mimetypes.add("text/html");
        // HTML responses are listed as unacceptable for this download.
        intent.putStringArrayListExtra("com.tormeren.ozuna_piano_music.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
        startService(intent);
        // Counted after the service start. The DOWNLOADING event adds the URL again, which the set
        // ignores.
        addPendingUrl(url);
        return true;
    }

    public final boolean download(String url) {
        // Plain download with no overwrite and no autoplay.
        return startDownload(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            CacheItem.CacheItemState currentState = this.cache.getState(url);
            // Only QUEUED or DOWNLOADING entries are cancelled. The CANCELLED event that comes
            // back releases the foreground slot through releaseDownloadSlot.
            if (currentState == CacheItem.CacheItemState.QUEUED || currentState == CacheItem.CacheItemState.DOWNLOADING) {
                Intent cancel = new Intent("com.tormeren.ozuna_piano_music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI", url);
                cancel.putExtra("com.tormeren.ozuna_piano_music.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.tormeren.ozuna_piano_music.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false with no map, an empty URL, no connection or an uncached URL. Returns true when
     * there is no path, when the file is already gone, or once an asynchronous delete has started.
     */
    public final boolean deleteFromCache(final String url) {
        if (this.cache == null || url == null || url.length() <= 0 || !ConnectivityChecker.isConnected() || !this.cache.isCached(url)) {
            return false;
        }
        final String path = this.cache.getFilePath(url);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File temp = new File(path);
        // A cached entry whose file is already missing is marked uncached and READY without a
        // DELETED broadcast.
        if (!temp.exists()) {
            this.cache.setCached(url, false);
            this.cache.setState(url, CacheItem.CacheItemState.READY);
            return true;
        }
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onResult(boolean status) {
                // Only a successful delete clears the cached flag. A failure leaves the entry as
                // it was and sends an error with the path.
                if (status) {
                    AudioCacheService.this.cache.setCached(url, false);
                    AudioCacheService.this.cache.setState(url, CacheItem.CacheItemState.READY);
                    AudioCacheService.this.broadcastDeleted(url, path);
                    return;
                }
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        return true;
    }

    /**
     * Starts a load that folds another cache file into the current one. Names marked not found,
     * and the current file, are skipped. loadingFilename is not set, so the loader receiver
     * handles the result only in its merge branch.
     */
    public final void startMergeLoader(String key) {
        if (key.length() > 0) {
            // Skip cache files already known to be missing
            boolean notFound = false;
            SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                notFound = pref.getBoolean("notfound_" + key, false);
            }
            if (!notFound && !key.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.tormeren.ozuna_piano_music.extra.FILENAME", key);
                intent.putExtra("com.tormeren.ozuna_piano_music.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Reports that a requested download was served from an existing file at toPath.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent evt = new Intent();
        evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.ALREADY_IN_CACHE");
        evt.addCategory("android.intent.category.DEFAULT");
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI", fromUri);
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(evt);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent evt = new Intent();
        evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.DELETED");
        evt.addCategory("android.intent.category.DEFAULT");
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI", fromUri);
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(evt);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent evt = new Intent();
        evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.DOWNLOADED");
        evt.addCategory("android.intent.category.DEFAULT");
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.FROM_URI", fromUri);
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(evt);
    }

    final void broadcastCancelled(String filename) {
        Intent evt = new Intent();
        evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.CANCELLED");
        evt.addCategory("android.intent.category.DEFAULT");
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(evt);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, which lets receivers tell it apart from
     * broadcastErrorMessage.
     */
    final void broadcastGenericError() {
        Intent i = new Intent();
        i.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.tormeren.ozuna_piano_music.extra.FILE", "");
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike the downloader error path, this puts the URL in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent evt = new Intent();
        evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.ERROR");
        evt.addCategory("android.intent.category.DEFAULT");
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.ERROR_MESSAGE", message);
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(evt);
    }

    final void broadcastLoaded(String filename) {
        Intent evt = new Intent();
        evt.setAction("com.tormeren.ozuna_piano_music.AudioCache.broadcast.LOADED");
        evt.addCategory("android.intent.category.DEFAULT");
        evt.putExtra("com.tormeren.ozuna_piano_music.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(evt);
    }

    /**
     * Registers a map under a non-empty key, or removes the entry when map is null. The registry
     * is created on first use.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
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

    /**
     * Returns null for an empty key, before the registry exists, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }
}
