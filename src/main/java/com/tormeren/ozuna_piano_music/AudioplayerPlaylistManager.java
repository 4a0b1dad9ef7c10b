/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, one at a time. Each request records its progress as a LoadStatus, both in a field and in
 * private shared preferences, so static helpers such as isLoading can report it to other
 * components. Each request ends with a local broadcast naming its outcome. A loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read, and AudioService is
 * told about it. A CANCEL request is caught in onStartCommand on the main thread and marks the
 * running file or builder cancelled; the worker checks this once that step returns.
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

public class AudioplayerPlaylistManager
extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and by the static getter and
     * setter. It is set after a successful load or expand, and it is the input for EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * The shown code only ever sets it to true, so it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in a field so that onStartCommand and onDestroy, running on the main thread, can cancel
     * an expansion still in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus. The STATUS extra of the error and
     * not-loaded broadcasts reads this field.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced at the start of each load or save, so a cancel marks whichever file operation is
     * current.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    public AudioplayerPlaylistManager() {
        // The name passed to the superclass names the worker thread that runs onHandleIntent.
        super("Audioplayer_1586885561_7924685681_PlaylistManager");
    }

    /**
     * Builds a LOAD request aimed at this service. A maximum age of 0 disables the age check in
     * loadPlaylist, because that check only runs for positive values, so any readable file is
     * accepted however old.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null if the file is cancelled, has an error, is stale or cannot be read. On cancel
     * the status is left as LOADING. Only a fresh load sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistFile();
        Playlist.PlaylistFile file = this.playlistFile;
        Playlist playlist = null;
        if (file != null) {
            LoadStatus failure;
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the age. Example: now 10,000 and a file timestamp of 9,000 give an age of
                // 1,000, which passes a limit of 86,400,000; a timestamp of 11,000 gives -1,000,
                // which is STALE.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasError()) {
                    long age = now - this.playlistFile.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistFile.toPlaylist(this);
                    this.setStatus(LoadStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for
                    // cancellation, so it can already hold a playlist that ends up reported as
                    // CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistFile.hasError()) {
                    this.setStatus(LoadStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                failure = LoadStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                failure = LoadStatus.ERROR_LOADING;
            }
            this.setStatus(failure);
        }
        return playlist;
    }

    /**
     * Lets other components read the persisted status without binding to the service. If no status
     * has been written yet, it returns UNKNOWN. A stored name that matches no LoadStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) return LoadStatus.UNKNOWN;
        if (!preferences.contains("STATUS")) return LoadStatus.UNKNOWN;
        return LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }

    /**
     * Must stay equal to the name used by readStatus and writeStatus, or callers would watch a
     * different preferences file.
     */
    public static String getPreferencesName() {
        return "com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, fails straight away with ERROR_SAVING. In that
     * case the error broadcast carries no FILENAME extra when the name is null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(LoadStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.save(this, fileName);
            this.setStatus(LoadStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
    }

    /**
     * Keeps the field and the persisted copy in step. Callers set the status before broadcasting,
     * because broadcastError reads this.status into its STATUS extra.
     */
    private void setStatus(LoadStatus loadStatus) {
        this.status = loadStatus;
        this.writeStatus("STATUS", loadStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, final LoadStatus loadStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, loadStatus.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Optional extras are added only when non-null. Receivers get FILENAME for load and save
     * failures and PLAYLIST_ID for expand failures.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (AudioplayerPlaylistManager.readStatus(contextWrapper) == LoadStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING also counts as loading, so this is true during both phases.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = AudioplayerPlaylistManager.readStatus(contextWrapper);
        if (loadStatus == LoadStatus.LOADING) return true;
        if (loadStatus != LoadStatus.EXPANDING) return false;
        return true;
    }

    /**
     * Like isLoading, this reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = AudioplayerPlaylistManager.readStatus(contextWrapper);
        if (loadStatus == LoadStatus.SAVING) return true;
        if (loadStatus != LoadStatus.EXPANDING) return false;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and the broadcast helpers use this, so it has to be set before any
        // request runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so a file being written is not marked cancelled on
        // shutdown; any other pending or running file is marked cancelled.
        if (this.status != LoadStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before any work, so isLoading is true for the whole load. It
            // stays that way if loadPlaylist returns because the file was cancelled, until the
            // status is replaced below.
            this.setStatus(LoadStatus.LOADING);
            String fileName = intent.getStringExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME");
            // Defaults to a maximum age of one day
            long maxAgeMillis = intent.getLongExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // The result is ignored if any source of cancellation fired: the service flag, the
                // file's own state, or an expander left from an earlier request. In that case the
                // request is reported as CANCELLED_LOADING.
                if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is updated only after the cancel check passes,
                            // so a cancelled load leaves the previous playlist in place.
                            AudioplayerPlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.setStatus(LoadStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // Reached when the FILENAME extra is missing or empty; nothing is read.
            this.setStatus(LoadStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        }
        if ("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(LoadStatus.EXPANDING);
            // EXPAND works on whatever the last successful load or expand left in the static
            // field. With none, it fails with ERROR_EXPANDING and an error broadcast that has no
            // playlist id.
            Playlist source = AudioplayerPlaylistManager.currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME");
                // A null name passes this test because "".equals(null) is false; savePlaylist then
                // rejects it with ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                // A cancel that arrives before expansion starts skips building altogether.
                if (this.cancelled) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The new builder keeps the source's id and title, and the four lines
                        // below copy the rest of its metadata. The resulting playlist therefore
                        // has the same id and only gains the tracks read from the resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.description = source.description;
                            builder.author = source.author;
                            builder.artwork = source.artwork;
                            builder.category = source.category;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked after build returns, so a cancel during expansion discards the result,
                // and neither AudioService nor the static field sees it.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(LoadStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the static field
                    // changes and before the PLAYLIST_EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        AudioplayerPlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs on the same worker thread straight after the expand. The final
                    // status is then SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                        return;
                    }
                } else {
                    this.setStatus(LoadStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(LoadStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if ("com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here before savePlaylist checks its inputs, so a missing playlist
            // still shows SAVING briefly before ERROR_SAVING.
            this.setStatus(LoadStatus.SAVING);
            this.savePlaylist(AudioplayerPlaylistManager.currentPlaylist, intent.getStringExtra("com.tormeren.ozuna_piano_music.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancel requests are handled in onStartCommand
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, which is how a long load
        // or expand can be interrupted. The cancel intent is still passed to super, so it is
        // queued like any other request.
        if (intent != null && "com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
