/*
 * Launches AudioplayerActivity under Robolectric, runs the services it started and checks the grid
 * against the track_titles array. Each launch goes through start, which records the controller for
 * tearDown and collects the intents of the services that ran. The first test lets the app save its
 * playlist, then restarts with the in-memory playlist cleared to show that the saved file is
 * loaded. The second test compares the grid's column counts in portrait and landscape.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does, running the services its screen starts. Also the README's
 * start: it prints the titles the screen shows and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<AudioplayerActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is set through a static method, so without this it would carry over
        // from an earlier test.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    /** The broadcast manager outlives a test: the screens it started go with it. */
    @After
    public void tearDown() {
        for (ActivityController<AudioplayerActivity> screen : started) {
            screen.destroy();
        }
    }

    /**
     * setup drives the activity through create, start and resume. The services it started are then
     * run by Host.runStartedServices, and their intents are appended to ranServices.
     */
    private AudioplayerActivity start(List<Intent> ranServices) throws Exception {
        ActivityController<AudioplayerActivity> screen =
                Robolectric.buildActivity(AudioplayerActivity.class).setup();
        started.add(screen);
        ranServices.addAll(Host.runStartedServices(app));
        return screen.get();
    }

    private static List<String> shownTitles(AudioplayerActivity activity) {
        RecyclerView grid = Host.trackGrid(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are read, so the equality checks need every track visible on
            // the screen at once.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startShowsTheTracksThenLoadsThemFromTheSavedPlaylist() throws Exception {
        List<String> arrayTitles = Arrays.asList(app.getResources()
                .getStringArray(R.array.track_titles));
        List<Intent> ran = new ArrayList<>();
        AudioplayerActivity first = start(ran);
        List<String> titles = shownTitles(first);
        assertEquals(arrayTitles, titles);
        // A fresh start runs two services and leaves the playlist file saved; the restart below
        // runs only one.
        assertEquals(2, ran.size());
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        for (String title : titles) {
            System.out.println(title);
        }
        View screen = first.getWindow().getDecorView();
        // The decor view is drawn at its laid-out size; the NATIVE graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target path is relative to the working directory, so that folder must exist when the
        // test runs.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Clearing the in-memory playlist forces the second start to rely on the saved file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        ran.clear();
        AudioplayerActivity second = start(ran);
        assertEquals(1, ran.size());
        // The one service that ran is a LOAD action, so the titles checked below come from the
        // file.
        assertTrue(ran.get(0).getAction().endsWith("action.LOAD"));
        assertEquals(arrayTitles, shownTitles(second));
    }

    @Test
    public void landscapeGridHasMoreColumns() throws Exception {
        int portrait = spanCount(start(new ArrayList<>()));
        // The qualifier applies to activities built after it, so the next start is in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        int landscape = spanCount(start(new ArrayList<>()));
        assertTrue(portrait + " < " + landscape, portrait < landscape);
    }

    private static int spanCount(AudioplayerActivity activity) {
        // The grid uses a GridLayoutManager, whose span count is its column count.
        return ((GridLayoutManager) Host.trackGrid(activity).getLayoutManager()).getSpanCount();
    }
}
