/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. It reports each outcome to local receivers with a broadcast. The intent extras
 * say which operation to run and with what arguments. Progress is written both to a volatile field
 * and to private SharedPreferences, so other components can poll it through the static status
 * helpers. A static currentPlaylist is the shared result: a successful load or expand replaces it,
 * while expand and save read from it. A cancel intent is handled on the main thread in
 * onStartCommand, so it can reach a worker operation that is already running.
 */
package com.tormeren.ozuna_piano_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586885560_d0fa514e65_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it, so
     * receivers can filter on it.
     */
    private static final String ACTION_PREFIX = "com.tormeren.ozuna_piano_music.Audioplayer_1586885560_d0fa514e65.PlaylistManager.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Name of the SharedPreferences file that holds the last LoadStatus under STATUS_PREF_KEY.
     */
    private static final String PREFS_NAME = "com.tormeren.ozuna_piano_music.Audioplayer_1586885560_d0fa514e65.PlaylistManager";

    /**
     * Static so that it outlives any single service instance. Only the loaded and expanded
     * broadcasts assign it, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change or read
     * these while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String STATUS_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.STATUS";
    private static final String FILENAME_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Default maximum playlist age, 24 hours, used when a load intent has no max-age extra.
     */
    private static final long DAY_MILLISECS = 86400000;

    public Audioplayer_1586885560_d0fa514e65_PlaylistManager() {
        super("Audioplayer_1586885560_d0fa514e65_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1586885560_d0fa514e65_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored yet. valueOf needs the stored text to be an
     * exact constant name, which holds because storeStatus writes name().
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            status = LoadStatus.valueOf(prefs.getString(STATUS_PREF_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra gives DAY_MILLISECS. For example, a file stamped two days ago
                // has an age of 172800000 ms, which is more than 86400000, so it is STALE.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DAY_MILLISECS);

                // Rejected before any file access. broadcastError then carries the status
                // ERROR_LOADING and omits the filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the result. A cancelled load leaves status at
                // LOADING inside loadPlaylist, so this is where CANCELLED_LOADING gets recorded.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    // By now loadPlaylist has set FRESH and notified AudioService. The broadcast
                    // also makes this playlist the currentPlaylist.
                    broadcastPlaylistLoaded(playlist, filename);

                } else {
                    // The broadcast carries the status left by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Taken once as a local copy, so a later change to the static field cannot alter
                // which playlist is expanded.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String basePlaylistId = basePlaylist.id;
                // Resource ids default to 0 when an extra is missing. Callers must supply all four
                // string-array ids, because getStringArray throws Resources.NotFoundException for
                // an id it cannot find.
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // An empty filename turns off saving after the expand. A null filename still reads
                // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;

                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field, not in a local, so that onStartCommand or onDestroy
                        // can cancel the build while addTracks is running.
                        playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The base playlist's id, title and metadata are kept, and its tracks
                            // are replaced by the ones read from the four resource arrays.
                            playlistBuilder.description = basePlaylist.description;
                            playlistBuilder.author = basePlaylist.author;
                            playlistBuilder.category = basePlaylist.category;
                            playlistBuilder.artwork = basePlaylist.artwork;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A build that was cancelled midway is reported as CANCELLED_EXPANDING, whatever
                // build() returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);

                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService is told before the broadcast, and it receives the expanded
                    // playlist. The broadcast then replaces currentPlaylist with it too.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // The save runs only after the broadcast, and savePlaylist moves status on
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }

            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment. If no load or expand has
                // set it, savePlaylist reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final Playlist savePlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(savePlaylist, filename);

            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the operation it means to stop. The super call still queues the
     * cancel intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // The service-wide flag is checked after loading and before expanding. The file
                // and builder are also cancelled directly, so work already in progress can stop.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file that is being saved is left alone when the service is destroyed. Only a load
        // still pending or running is marked cancelled.
        if (status != LoadStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * The field and the preference are written together: broadcasts read the field, and the static
     * helpers in other components read the preference.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_PREF_KEY, newStatus);
    }

    private void storeStatus(final String pref, final LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * The parameter hides the static field, so the class-qualified name is needed to set the
     * shared playlist before receivers are told.
     */
    private void broadcastPlaylistLoaded(final Playlist currentPlaylist,
                                         final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1586885560_d0fa514e65_PlaylistManager.currentPlaylist = currentPlaylist;
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1586885560_d0fa514e65_PlaylistManager.currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Includes the current status name, so setStatus must be called before this to report the
     * right cause. The filename and id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist result = null;

        // Kept in the field so that a cancel request can mark this file CANCELLED while load()
        // runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                boolean expired = false;
                // The time is taken before loading, so the age is measured from the moment the
                // request started.
                long curTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    // For example, with maxAgeMillisecs 86400000 and a file stamped 3600000 ms
                    // ago, the age is 3600000, so the file is not expired and it loads as FRESH. A
                    // timestamp in the future gives a negative age, which counts as expired.
                    long age = curTime - playlistFile.timestamp;
                    // A maximum age of zero or less disables the staleness check.
                    expired = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
                    if (expired) {
                        setStatus(LoadStatus.STALE);

                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.hasError()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file is reported separately as NOT_FOUND, apart from other read
                // failures, and this catch must come before the broader IOException one.
                setStatus(LoadStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, or a null or empty filename, fails straight away with ERROR_SAVING and
        // an error broadcast.
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Replaces any file left from loading. Because status is now SAVING, onDestroy will
            // not cancel this file.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
