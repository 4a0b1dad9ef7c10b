/*
 * Checks how ColumnGridLayoutManager picks its span count from the RecyclerView's width and the
 * screen orientation. spanCount builds a manager with a default of 2, lays a RecyclerView out at
 * the given width, hands it over through recyclerViewRef and calls computeSpanCount. The last test
 * goes through attach, detach and attach again instead, to show that the count survives at the
 * same width.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The grid's column rule: columns stay near the portrait width over the default span count. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private int spanCount(int width) {
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, width, 100);
        manager.recyclerViewRef = new WeakReference<>(view);
        return manager.computeSpanCount(2);
    }

    @Test
    public void portraitKeepsTheDefault() {
        // In portrait the default of 2 holds even at 470, a width that gives 3 in landscape.
        assertEquals(2, spanCount(470));
    }

    @Test
    public void widerScreenPicksTheClosestColumnWidthUpToEightMore() {
        RuntimeEnvironment.setQualifiers("+land");
        // Widths 0 and 320 keep the default, 470 gives 3, and 3000 stops at 10, the default plus
        // eight.
        assertEquals(2, spanCount(0));
        assertEquals(2, spanCount(320));
        assertEquals(3, spanCount(470));
        assertEquals(10, spanCount(3000));
    }

    @Test
    public void attachingAgainAtTheSameWidthKeepsTheColumns() {
        RuntimeEnvironment.setQualifiers("+land");
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, 470, 100);
        manager.onAttachedToWindow(view);
        manager.onDetachedFromWindow(view, view.new Recycler());
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }
}
