/*
 * Checks, once per player screen class, that tapping a track cell opens a dialog whose message is
 * track_info_text filled with the track's title and its artist, album and genre tags, with empty
 * text for absent tags. The tap helper clears the activity's trackInfoShown flag before clicking
 * and waits for it to turn true, so each dialog it reads belongs to that tap. A retriever failure
 * is then injected to check the toast, the unset flag and the status line, which a later good tap
 * resets to the app name.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Tapping a track shows its info, on each of the three player screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The name pattern "{0}" labels each run with the screen class under test.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{AudioplayerActivity.class},
            {Audioplayer_1586885561_7924685681.class}, {Audioplayer_1586885562_8e9764efe4.class}});
    }

    /**
     * One screen class comes from each parameter row, so the test body runs three times.
     */
    private final Class<? extends AudioplayerActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();

    public TrackInfoTest(Class<? extends AudioplayerActivity> screen) {
        this.screen = screen;
    }

    private String[] array(int id) {
        return app.getResources().getStringArray(id);
    }

    /** Taps the track's cell and returns what dialog 2 then shows. */
    private String tap(AudioplayerActivity activity, int position) throws Exception {
        // Reset first; otherwise a flag left true by an earlier tap would end the wait at once.
        activity.trackInfoShown = false;
        Host.cell(activity, position).performClick();
        Host.await(() -> activity.trackInfoShown);
        // Read only after the wait, so the latest dialog is the one this tap opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tappedTracksShowTheirInfo() throws Exception {
        String[] files = array(R.array.track_files);
        String[] titles = array(R.array.track_titles);
        // Tracks 0 and 1 get artist and genre tags; track 2 gets no metadata at all.
        for (int i = 0; i < 2; i++) {
            ShadowMediaMetadataRetriever.addMetadata(files[i],
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            ShadowMediaMetadataRetriever.addMetadata(files[i],
                    MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre " + i);
        }
        // Only track 0 has an album tag: track 1 is partly tagged.
        ShadowMediaMetadataRetriever.addMetadata(files[0],
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album 0");
        ActivityController<? extends AudioplayerActivity> controller =
                Robolectric.buildActivity(screen).setup();
        AudioplayerActivity activity = controller.get();
        // Runs the services the activity started during setup, before any tap.
        Host.runStartedServices(app);

        for (int i = 0; i < 2; i++) {
            assertEquals(app.getString(R.string.track_info_text, titles[i], "Artist " + i,
                    i == 0 ? "Album 0" : "", "Genre " + i, files[i]), tap(activity, i));
        }
        // Track 2 has no tags, so artist, album and genre are all empty and only the title and
        // file fill in.
        assertEquals(app.getString(R.string.track_info_text, titles[2], "", "", "", files[2]),
                tap(activity, 2));

        // Registered after the good taps, so only later reads of track 0 fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0]),
                new IllegalArgumentException("unreadable"));
        activity.trackInfoShown = false;
        Host.cell(activity, 0).performClick();
        // Waits on the toast, not the flag, because a failed read leaves trackInfoShown false.
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoShown);
        ViewGroup layout = (ViewGroup) Host.trackGrid(activity).getParent();
        // The status line is the grid parent's first child; after a failure it shows the file path
        // and the exception message.
        TextView status = (TextView) layout.getChildAt(0);
        assertEquals("Unable to read " + files[0] + ": unreadable", status.getText().toString());
        // A later successful tap on track 2 must restore the status text to the app name.
        tap(activity, 2);
        assertEquals(app.getString(R.string.app_name), status.getText().toString());
        controller.destroy();
    }
}
