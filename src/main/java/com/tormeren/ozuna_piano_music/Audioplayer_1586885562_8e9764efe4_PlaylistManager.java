/*
 * Loads, saves and expands playlists on the IntentService worker thread, one queued intent at a
 * time, chosen by the intent action: the shared prefix plus "action." and LOAD, SAVE, EXPAND or
 * CANCEL. Each step records a LoadStatus in a volatile field and in a private preferences file, so
 * other components can poll progress through the static readStatus helpers without binding. The
 * playlist handed between steps lives in a static field: successful LOAD and EXPAND replace it,
 * and SAVE and EXPAND read it, so they need an earlier load or a setCurrentPlaylist call. Results
 * go out as local broadcasts carrying filename, playlist id or status name, and successful loads
 * and expansions also notify AudioService. CANCEL is acted on in onStartCommand, before queueing,
 * by flagging the file reader and track builder in flight.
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

public class Audioplayer_1586885562_8e9764efe4_PlaylistManager
        extends IntentService {

    /**
     * Actions and broadcasts share the PKG+SVC base, but extra keys use the shorter KEY prefix, so
     * senders and receivers must build extra names from KEY, not from the action prefix.
     */
    private static final String PKG = "com.tormeren.ozuna_piano_music.";
    private static final String SVC =
            "Audioplayer_1586885562_8e9764efe4.PlaylistManager.";
    private static final String BCAST = PKG+SVC+"broadcast.";
    private static final String ACTN = PKG+SVC+"action.";
    private static final String KEY = PKG+"PlaylistManager.";

    /**
     * The preferences file name is the action prefix without its trailing dot,
     * "com.tormeren.ozuna_piano_music.Audioplayer_1586885562_8e9764efe4.PlaylistManager".
     */
    private static final String PLIST_PREFS = PKG + SVC.substring(0, SVC.length()-1);

    /**
     * Written on the main thread by onStartCommand and read by the worker in onHandleIntent;
     * volatile so the worker sees it. Nothing clears it, so it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The file reader/writer and track builder of the current job, kept in fields so
     * onStartCommand and onDestroy, which run on the main thread, can flag them while the worker
     * is using them.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;

    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirrors the last value written by setStatus; sendErrorBroadcast and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the reason.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Common base of both action and broadcast names; callers append "action." or "broadcast." and
     * a name, e.g. "action.CANCEL".
     */
    static public String getActionPrefix() { return PKG + SVC; }

    /**
     * Static, so it outlives each service instance and is shared with callers; written by the
     * worker after a load or expansion and by setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since any value at or below 0
     * accepts every timestamp; the one-day default in onHandleIntent applies only to intents with
     * no max-age extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTN + "LOAD",
                null,
                context,
                Audioplayer_1586885562_8e9764efe4_PlaylistManager.class
        );

        intent.putExtra(KEY + "extra.FILENAME", filename);
        intent.putExtra(KEY + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or flagged with an
     * error. When cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilli) {
        Playlist playlist = null;
        // Assigned before load starts so a CANCEL arriving mid-read can reach this object and flag
        // it.
        storage = new Playlist.PlaylistFile();
        try {
            if(storage != null) {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if(!storage.isCancelled()) {
                    if(!storage.hasError()) {
                        // Age of the saved data, measured from when this load began. With the
                        // one-day default of 86,400,000 ms, a file stamped two hours earlier gives
                        // 7,200,000 and is FRESH; a timestamp in the future gives a negative age
                        // and is STALE unless the max age is at or below 0.
                        long expirationTimeMilli = now
                                                - storage.timestamp;
                        if(maxAgeInMilli <= 0L
                                || expirationTimeMilli >= 0L
                                    && expirationTimeMilli <= maxAgeInMilli) {
                            playlist = storage.toPlaylist(this);
                            setStatus(LoadStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent sets
                            // it as current and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(LoadStatus.STALE);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Persists with commit, a synchronous write, so readStatus in another component sees the new
     * status as soon as this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast whose
     * filename extra is left out when null; otherwise the status runs SAVING then SAVED, or
     * ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl==null
                || filename==null
                || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);

        // Replaces any reader left from a load; onDestroy skips flagging it while the status is
        // SAVING, so a save in progress runs to its end.
        storage = new Playlist.PlaylistFile(pl);
        if(storage != null) {
            try {
                storage.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /* --------- services infrastructure -------- */

    public Audioplayer_1586885562_8e9764efe4_PlaylistManager() {
        super("Audioplayer_1586885562_8e9764efe4_PlaylistManager");
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context.
     * Nothing resets the file, so they report the last written state even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==LoadStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus stat = readStatus(context);
        return stat==LoadStatus.LOADING
                || stat==LoadStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus stat = readStatus(context);
        return stat==LoadStatus.SAVING
                || stat==LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since onCreate always precedes onHandleIntent, and
        // every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown, a load or expansion still pending or running is flagged as cancelled, but a
        // running save is not.
        if(status != LoadStatus.SAVING
                && storage != null
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if(expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTN+"LOAD").equals(action)) {
                // Persisted before the filename is checked, so pollers see LOADING even for a
                // request about to fail.
                setStatus(LoadStatus.LOADING);
                final String filename =
                        intent.getStringExtra(KEY + "extra.FILENAME");
                final long maxAge = intent.getLongExtra(KEY + "extra.MAX_AGE_MILLISECS",
                        //one day, as milliseconds
                        1L*24L*3600L*1000L
                );

                if(filename==null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any cancel signal outranks a loaded playlist: a CANCEL that lands after reading
                // finished still gives CANCELLED_LOADING. A cancelled builder left from an earlier
                // EXPAND on this instance also counts.
                if(cancelled
                        || storage != null
                        && storage.isCancelled()
                        || expander != null
                        && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                Audioplayer_1586885562_8e9764efe4_PlaylistManager.BCAST+"PLAYLIST_LOADED"
                        );
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audioplayer_1586885562_8e9764efe4_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(
                                Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.FILENAME",
                                filename
                        );
                        broadcast.putExtra(
                                Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.PLAYLIST_ID",
                                playlist.id
                        );
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            Audioplayer_1586885562_8e9764efe4_PlaylistManager.BCAST+"PLAYLIST_NOT_LOADED"
                    );
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason as a status name: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(
                            Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.STATUS",
                            status.name()
                    );
                    broadcast.putExtra(
                            Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.FILENAME",
                            filename
                    );
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((ACTN+"SAVE").equals(action)) {
                // Saves whatever playlist is current; if none was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename =
                        intent.getStringExtra(KEY + "extra.FILENAME");
                savePlaylist(
                        currentPlaylist,
                        filename
                );
            } else if ((ACTN+"EXPAND").equals(action)) {
                // Builds a new playlist that keeps the current one's id, title and metadata, with
                // tracks taken from four string-array resources named by the intent. With no
                // current playlist it skips building and ends in ERROR_EXPANDING.
                setStatus(LoadStatus.EXPANDING);

                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String filename = "";

                Playlist original = currentPlaylist;
                String playlistId = original!=null
                        ? original.id : null;

                if(original!=null) {
                    final int filesResId =
                            intent.getIntExtra(
                                    KEY + "extra.FILES_RES_ID",
                                    0
                            );
                    final int titlesResId =
                            intent.getIntExtra(
                                    KEY + "extra.TITLES_RES_ID",
                                    0
                            );
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    KEY + "extra.DESCRIPTIONS_RES_ID",
                                    0
                            );
                    final int typesResId =
                            intent.getIntExtra(
                                    KEY + "extra.TRACK_TYPES_RES_ID",
                                    0
                            );
                    filename = intent.getStringExtra(
                            KEY + "extra.FILENAME"
                    );
                    // Only an empty string blocks saving here. A null filename with the flag set
                    // still asks for a save, which savePlaylist then rejects with ERROR_SAVING.
                    saveAfterExpanding =
                            !("".equals(filename))
                                    &&
                            intent.getBooleanExtra(
                                    KEY + "extra.SAVE_AFTER_EXPANDING",
                                    false
                            );

                    // Checked before any resources are read, so a CANCEL received earlier stops
                    // the expansion without building.
                    if(cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, original.id);
                        return;
                    } else {
                        if(original!=null) {
                            final Resources resources = getResources();
                            if(resources!=null) {
                                // Stored in the field before addTracks runs so a CANCEL during the
                                // build can cancel it and be seen below.
                                expander = new Playlist.PlaylistBuilder(
                                        original.id,
                                        original.title
                                );
                                if(expander != null) {
                                    final String[] files = resources.getStringArray(
                                            filesResId
                                    );
                                    final String[] titles = resources.getStringArray(
                                            titlesResId
                                    );
                                    final String[] descriptions = resources.getStringArray(
                                            descriptionsResId
                                    );
                                    final String[] types = resources.getStringArray(
                                            typesResId
                                    );
                                    // Id and title go to the builder's constructor and the rest is
                                    // copied here, so the expanded playlist carries the same
                                    // identity as the original.
                                    expander.description = original.description;
                                    expander.author = original.author;
                                    expander.artwork = original.artwork;
                                    expander.category = original.category;
                                    playlist = expander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            types
                                    ).build();
                                }
                            }
                        }
                    }
                }

                // Cancellation is checked first and wins even if a playlist was built; a null
                // result with no cancellation becomes ERROR_EXPANDING.
                if(original != null && expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if(playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // Order: AudioService is notified, the current playlist is replaced, then the
                    // broadcast goes out. Only then does the optional save run, which writes the
                    // expanded playlist and overwrites the EXPANDED status with SAVING and SAVED
                    // or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                Audioplayer_1586885562_8e9764efe4_PlaylistManager.BCAST+"PLAYLIST_EXPANDED"
                        );
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1586885562_8e9764efe4_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(
                                Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.PLAYLIST_ID",
                                playlist.id
                        );
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if ((ACTN+"CANCEL").equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that
     * onHandleIntent is already running. The CANCEL intent is still passed on to the superclass
     * and so also reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTN+"CANCEL").equals(action)) {
                cancelled = true;
                if(storage != null) {
                    storage.state =
                            Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stops the service after flagging the jobs; onDestroy then flags them again if
                // they are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private LocalBroadcastManager broadcastManager;

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                Audioplayer_1586885562_8e9764efe4_PlaylistManager.BCAST+"PLAYLIST_SAVED"
        );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.FILENAME",
                filename
        );
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status extra holds the current status name, e.g. CANCELLED_LOADING or ERROR_SAVING, so
     * one ERROR action covers every failure. Filename and playlist id extras are added only when
     * not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                Audioplayer_1586885562_8e9764efe4_PlaylistManager.BCAST+"ERROR"
        );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY + "extra.STATUS",
                status.name()
        );
        if(filename!=null) {
            broadcast.putExtra(
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY
                            + "extra.FILENAME",
                    filename
            );
        }
        if(playlistId!=null) {
            broadcast.putExtra(
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager.KEY
                            + "extra.PLAYLIST_ID",
                    playlistId
            );
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when no status has been written yet or the preferences file is unavailable.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus stat = LoadStatus.UNKNOWN;

        SharedPreferences plistPref = context.getSharedPreferences(
                PLIST_PREFS,
                Context.MODE_PRIVATE
        );
        if(plistPref != null
                && plistPref.contains(STATUS_KEY)) {
            stat = LoadStatus.valueOf(plistPref.getString(
                    STATUS_KEY,
                    LoadStatus.UNKNOWN.name()
            ));
        }
        return stat;
    }

    /**
     * Runs on whichever thread calls setStatus, usually the worker, so the synchronous commit does
     * not block the UI.
     */
    private void saveStatus(String key, LoadStatus stat) {
        SharedPreferences plistPref = getSharedPreferences(
                PLIST_PREFS,
                Context.MODE_PRIVATE
        );
        if(plistPref!=null) {
            SharedPreferences.Editor editor = plistPref.edit();
            if(editor != null) {
                editor.putString(key, stat.name());
                editor.commit();
            }
        }
    }
}
