/*
 * Runs one set of tests over four playlist manager services with Robolectric's parameterized
 * runner. Each Manager holds a service class, its action prefix, and method references to its
 * static playlist accessors, status reader and busy checks. Each test builds intents from the
 * prefix, runs them with Host.handle on a newly built service, and checks the broadcasts that come
 * back: their action, STATUS extra and PLAYLIST_ID. setUp clears the current playlist, and the
 * receiver is added and removed around every test.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs each playlist manager's jobs as Android starts the service, over all four managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String EXTRA = "com.tormeren.ozuna_piano_music.PlaylistManager.extra.";

    /** What tells one manager from another: its class, its prefix and its static readers. */
    static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, LoadStatus> status;
        /**
         * Each manager answers loading, saving and expanding through its own methods; the status
         * test requires all four to report loading and saving while expanding.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, LoadStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving,
                Predicate<ContextWrapper> expanding) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The first manager's prefix is written out in full, while the others ask their class for
        // it.
        String base = "com.tormeren.ozuna_piano_music.";
        return Arrays.asList(new Object[][] {
            {new Manager(AudioplayerPlaylistManager.class,
                    base + "Audioplayer_1586885561_7924685681.PlaylistManager.",
                    AudioplayerPlaylistManager::getCurrentPlaylist,
                    AudioplayerPlaylistManager::setCurrentPlaylist,
                    AudioplayerPlaylistManager::readStatus, AudioplayerPlaylistManager::isLoading,
                    AudioplayerPlaylistManager::isSaving, AudioplayerPlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1586885560_d0fa514e65_PlaylistManager.class,
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager::readStatus,
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager::isLoading,
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager::isSaving,
                    Audioplayer_1586885560_d0fa514e65_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1586885561_ce5bab666e_PlaylistManager.class,
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager.getPrefix(),
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager::getStatus,
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1586885561_ce5bab666e_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1586885562_8e9764efe4_PlaylistManager.class,
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager.getActionPrefix(),
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager::readStatus,
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1586885562_8e9764efe4_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagersTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // The current playlist belongs to the class rather than to a test instance, so it is
        // cleared before each test.
        manager.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Every broadcast the tests check, named by the prefix, then broadcast., then the
            // name.
            filter.addAction(manager.prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives a test: what a test registers there goes with it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // Explicit intent for this manager's service, with its action under the prefix, e.g.
        // intent("SAVE") ends in action.SAVE.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type);
    }

    private IntentService start(Intent intent) {
        // A new service for every intent; cancelEndsLoadAndExpand instead reuses one instance to
        // see a cancel carry over.
        return Robolectric.buildService(manager.type, intent).create().get();
    }

    /** Runs the intent as the host does and returns the broadcasts it sent. */
    private List<Intent> run(IntentService service, Intent intent) {
        // Cleared first so only this intent's broadcasts are returned, and copied so later
        // broadcasts do not change the returned list.
        received.clear();
        Host.handle(service, intent);
        return new ArrayList<>(received);
    }

    private List<Intent> run(Intent intent) {
        return run(start(intent), intent);
    }

    private void assertBroadcast(Intent broadcast, String name, LoadStatus status) {
        assertEquals(manager.prefix + "broadcast." + name, broadcast.getAction());
        // A null status leaves the STATUS extra unchecked.
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Intent load(String file, long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String file) {
        // Points the manager at the four track resource arrays, and asks for a save after
        // expanding only when a filename is given, so expand(null) also covers the missing-name
        // error.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
    }

    private static Playlist base() {
        // Sets every field that expanding and loading must carry over, so each can be checked
        // afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("base-id", "Base");
        builder.description = "desc";
        builder.author = "author";
        builder.artwork = "art.png";
        builder.category = "piano";
        return builder.build();
    }

    @Test
    public void expandSavesAndLoadGivesItBack() {
        manager.setCurrent.accept(base());
        // Expanding with a filename sends PLAYLIST_EXPANDED, then PLAYLIST_SAVED, and leaves the
        // status at SAVED.
        List<Intent> sent = run(expand("list.txt"));
        assertEquals(2, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("base-id", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", null);
        assertEquals(LoadStatus.SAVED, manager.status.apply(app));

        Playlist expanded = manager.current.get();
        // The expanded playlist is the very object that AudioService.playlist holds.
        assertSame(expanded, AudioService.playlist);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] files = app.getResources().getStringArray(R.array.track_files);
        // One track per title, and track 1 takes its title and path from index 1 of the two
        // arrays.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(files[1], expanded.tracks.get(1).path);
        assertEquals("piano", expanded.category);
        assertEquals("art.png", expanded.artwork);

        manager.setCurrent.accept(null);
        // Loads with a 60 second maximum age right after saving, so the file counts as fresh.
        sent = run(load("list.txt", 60000L));
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", null);
        assertEquals("base-id", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = manager.current.get();
        assertEquals("Base", loaded.title);
        assertEquals("author", loaded.author);
        assertEquals("desc", loaded.description);
        assertEquals(titles.length, loaded.tracks.size());
        assertEquals(expanded.tracks.get(2).description, loaded.tracks.get(2).description);
        assertEquals(expanded.tracks.get(2).trackType, loaded.tracks.get(2).trackType);
        // A playlist that has just been loaded reads back as FRESH, and the manager is no longer
        // loading.
        assertEquals(LoadStatus.FRESH, manager.status.apply(app));
        assertFalse(manager.loading.test(app));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name gives ERROR
        // with ERROR_LOADING.
        assertBroadcast(run(load("missing.txt", 0L)).get(0), "PLAYLIST_NOT_LOADED",
                LoadStatus.NOT_FOUND);
        assertBroadcast(run(load("", 0L)).get(0), "ERROR", LoadStatus.ERROR_LOADING);

        manager.setCurrent.accept(base());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.txt"));
        File file = app.getFileStreamPath("old.txt");
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            saved.load(in);
        }
        // Moves the saved file's timestamp property back by 7200000 ms, two hours, and keeps every
        // other property.
        saved.setProperty("timestamp", Long.toString(System.currentTimeMillis() - 7200000L));
        try (FileOutputStream out = new FileOutputStream(file)) {
            saved.store(out, null);
        }
        // With a one hour limit, 3600000 ms, the two-hour-old file is STALE; with a limit of 0 the
        // same file loads.
        assertBroadcast(run(load("old.txt", 3600000L)).get(0), "PLAYLIST_NOT_LOADED",
                LoadStatus.STALE);
        assertBroadcast(run(load("old.txt", 0L)).get(0), "PLAYLIST_LOADED", null);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // A file with a title but no id fails under PLAYLIST_NOT_LOADED with ERROR_LOADING.
            out.write("title=no id\n".getBytes("UTF-8"));
        }
        assertBroadcast(run(load("old.txt", 0L)).get(0), "PLAYLIST_NOT_LOADED",
                LoadStatus.ERROR_LOADING);
        // Failed loads still leave the manager in a not-loading state.
        assertFalse(manager.loading.test(app));
    }

    @Test
    public void saveAndExpandNeedAPlaylistAndAName() {
        // With no current playlist, expanding fails with ERROR_EXPANDING and saving fails with
        // ERROR_SAVING.
        List<Intent> sent = run(expand(null));
        assertBroadcast(sent.get(0), "ERROR", LoadStatus.ERROR_EXPANDING);
        assertBroadcast(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "a.txt")).get(0),
                "ERROR", LoadStatus.ERROR_SAVING);

        manager.setCurrent.accept(base());
        // With a playlist but no filename, saving still fails.
        assertBroadcast(run(intent("SAVE")).get(0), "ERROR", LoadStatus.ERROR_SAVING);
        sent = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "a.txt"));
        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", null);
        assertTrue(app.getFileStreamPath("a.txt").exists());
        assertEquals(LoadStatus.SAVED, manager.status.apply(app));
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        manager.setCurrent.accept(base());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "a.txt"));
        Intent load = load("a.txt", 0L);
        // One instance receives CANCEL through onStartCommand before its load runs; the load and a
        // later expand on it both end in ERROR, with CANCELLED_LOADING and CANCELLED_EXPANDING
        // respectively.
        IntentService service = start(load);
        service.onStartCommand(intent("CANCEL"), 0, 1);
        assertBroadcast(run(service, load).get(0), "ERROR", LoadStatus.CANCELLED_LOADING);
        assertBroadcast(run(service, expand(null)).get(0), "ERROR",
                LoadStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // The preferences name is the prefix without its trailing dot, except for
        // AudioplayerPlaylistManager, which supplies its own.
        String prefs = manager.prefix.substring(0, manager.prefix.length() - 1);
        if (manager.type == AudioplayerPlaylistManager.class) {
            prefs = AudioplayerPlaylistManager.getPreferencesName();
        }
        // A stored EXPANDING counts as loading, saving and expanding for every manager, while
        // SAVING counts only as saving.
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(manager.loading.test(app) && manager.saving.test(app)
                && manager.expanding.test(app));
        app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
        assertTrue(manager.saving.test(app));
        assertFalse(manager.loading.test(app) || manager.expanding.test(app));
        // With nothing stored the status is UNKNOWN, and reading the status loads no playlist.
        app.getSharedPreferences(prefs, 0).edit().clear().commit();
        assertEquals(LoadStatus.UNKNOWN, manager.status.apply(app));
        assertNull(manager.current.get());
    }
}
