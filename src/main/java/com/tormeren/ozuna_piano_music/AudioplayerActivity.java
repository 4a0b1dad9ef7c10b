/*
 * Builds its layout in code: a status line above a RecyclerView of track titles. On start it
 * listens for the playlist manager's broadcasts and asks the manager to load the saved playlist
 * file. PLAYLIST_NOT_LOADED makes it ask for the playlist to be built from resource arrays and
 * saved, and the other two broadcasts make it show the manager's current playlist. A tapped track
 * starts a TrackInfoLoader. Its results come back through four overridable factory hooks and are
 * posted to the main thread, where the helper tasks fill the package-private info fields and open
 * the info dialog.
 */
package com.tormeren.ozuna_piano_music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The player screen and the app's start: it shows the playlist's tracks in a grid and, for a
 * tapped track, that track's info. The playlist comes from AudioplayerPlaylistManager: the saved
 * file, or on the first start the track arrays, which are then saved.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.txt";
    static final String PLAYLIST_ID = "tracks";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING = 3;
    private static final int SPAN_COUNT = 2;
    /**
     * The action prefix names the subclass Audioplayer_1586885561_7924685681, so it must match the
     * prefix of the actions the playlist manager sends and receives.
     */
    private static final String MANAGER =
            "com.tormeren.ozuna_piano_music.Audioplayer_1586885561_7924685681.PlaylistManager.";
    private static final String EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.";

    /**
     * Package-private so the listener and task classes can write them directly; they are only
     * written on the main thread.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    boolean trackInfoShown;
    /**
     * Written on the loader's thread by AudioplayerTrackCallback.onStatus and read on the main
     * thread by refreshControls, so it is volatile.
     */
    volatile String statusMessage;

    private String infoText = "";
    private AlertDialog infoDialog;
    private Playlist playlist;
    private TextView statusView;
    private RecyclerView trackGrid;
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(this);
        layout.addView(statusView);
        trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        trackGrid.setAdapter(new TrackAdapter());
        layout.addView(trackGrid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // All three actions come from the same manager prefix; the filter includes
        // CATEGORY_DEFAULT because the broadcasts carry it.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load is started, so the answering broadcast cannot
        // arrive while nobody is listening.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Learns from the playlist manager when there is a playlist to show, or none saved yet. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED lead to showing the manager's current
            // playlist.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /** Makes the playlist from the track arrays and has it saved for the next start. */
    private void expandPlaylist() {
        // The current playlist is first set to one built from just the id and the app's name,
        // before the service is asked to expand it.
        AudioplayerPlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The expanded playlist is written to PLAYLIST_FILENAME, the same file onCreate loads, so
        // the next start gets PLAYLIST_LOADED instead of expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist shown) {
        // A null playlist is ignored, and the grid keeps showing the previous one.
        if (shown == null) {
            return;
        }
        playlist = shown;
        trackGrid.getAdapter().notifyDataSetChanged();
        refreshControls();
    }

    /** Shows dialog 3 while the track's info is read, then the callbacks take over. */
    void showTrackInfo(AudioItem item) {
        // Clears a failure message left by an earlier tap, so the status line reflects only this
        // request.
        statusMessage = null;
        showDialog(DIALOG_LOADING);
        new TrackInfoLoader(item.path, trackCallback(item)).start();
    }

    /**
     * The four methods are hooks that the subclass overrides to supply its own classes;
     * showTrackInfo and handleTrackInfoResult reach the helpers only through them.
     */
    TrackInfoLoader.TrackCallback trackCallback(AudioItem item) {
        return new AudioplayerTrackCallback(this, item);
    }

    TrackInfoListener metadataListener(AudioItem item) {
        return new AudioplayerMetadataListener(this, item);
    }

    Runnable noMetadataTask(AudioItem item) {
        return new AudioplayerNoMetadataTask(this, item);
    }

    Runnable failureTask() {
        return new AudioplayerFailureTask(this);
    }

    /** Called on the loader's thread; the dialogs are shown on the main thread. */
    void handleTrackInfoResult(AudioItem item, final TrackInfo trackInfo) {
        // Both runnables go to the main thread in order, so the status line shows any message
        // onStatus stored before the failure toast appears.
        if (trackInfo == null) {
            runOnUiThread(this::refreshControls);
            runOnUiThread(failureTask());
        } else if (trackInfo.metadata == null) {
            runOnUiThread(noMetadataTask(item));
        } else {
            // The listener is built on the loader's thread but called on the main thread.
            final TrackInfoListener listener = metadataListener(item);
            runOnUiThread(() -> listener.onMetadataLoaded(trackInfo.metadata));
        }
    }

    /** Clears what the info dialog showed of the last track. */
    void resetTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoPath = "";
        infoText = "";
        trackInfoShown = false;
    }

    /** Puts the info fields into what dialog 2 shows. */
    void applyTrackInfo() {
        // The format takes title, artist, album, genre and path; infoComment is not part of it.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoPath);
        // Once created, dialog 2 is reused on later showDialog calls, so the new text must be
        // pushed into the existing dialog.
        if (infoDialog != null) {
            infoDialog.setMessage(infoText);
        }
    }

    /** The status line shows the last loader failure, or else the playlist's title. */
    void refreshControls() {
        // Example: statusMessage "x" shows "x"; with no message and a playlist, its title; with
        // neither, an empty line.
        statusView.setText(statusMessage != null ? statusMessage
                : playlist != null ? playlist.title : "");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
            return infoDialog;
        }
        if (id == DIALOG_LOADING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /** One cell a track, showing its title; tapping it shows the track's info. */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            // Converts 16 dp to pixels: at density 2.0 the padding is 32 px on each side.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            cell.setPadding(padding, padding, padding, padding);
            return new TrackHolder(cell);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem track = playlist.tracks.get(position);
            holder.title.setText(track.title);
            // The listener is set again on every bind because holders are recycled for other
            // positions.
            holder.title.setOnClickListener(view -> showTrackInfo(track));
        }

        @Override
        public int getItemCount() {
            // Zero until a playlist is shown, so onBindViewHolder never runs with a null playlist.
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }
}
