/*
 * Plays the part of the Android host under Robolectric, where a started service is only recorded.
 * runStartedServices drains that record, builds each service and either calls IntentService's
 * protected onHandleIntent or calls onStartCommand. It idles the main looper after each service,
 * so broadcasts and posted work are delivered before the next one runs. await polls a condition
 * while idling the looper, and the last two methods locate the track grid and its cells in
 * AudioplayerActivity's layout.
 */
package com.tormeren.ozuna_piano_music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The host's part under Robolectric: running the services that the app starts. */
final class Host {
    private Host() {
    }

    /** Runs an IntentService's intent as its worker thread would, then delivers what it sent. */
    static void handle(Service service, Intent intent) {
        onHandleIntent(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void onHandleIntent(Service service, Intent intent) {
        try {
            // onHandleIntent is protected in IntentService, so it is reached by reflection; any
            // failure, including one thrown inside the method and wrapped by invoke, becomes an
            // AssertionError that fails the test.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs every service the app has started, and those they start, and returns their intents. */
    static List<Intent> runStartedServices(Application app) throws ClassNotFoundException {
        List<Intent> ran = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while another runs join the same record, so the loop keeps going until
        // nothing is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ran.add(intent);
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof IntentService) {
                handle(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return ran;
    }

    /** Waits for work on other threads, delivering what they post to the main thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each time; the
        // final assert fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static RecyclerView trackGrid(AudioplayerActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The grid is taken as the second child of the first child of the content view.
        return (RecyclerView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    static View cell(AudioplayerActivity activity, int position) {
        return trackGrid(activity).findViewHolderForAdapterPosition(position).itemView;
    }
}
