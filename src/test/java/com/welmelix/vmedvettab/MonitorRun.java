package com.welmelix.vmedvettab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelix.vmedvettab.activity.MainActivity;
import com.welmelix.vmedvettab.data.DefaultPrefs;
import com.welmelix.vmedvettab.monitor.MonitorStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the monitor in range with readings inside the default limits, the main
 * screen started as the launcher starts it, and the clock run on while the Bluetooth, parser and
 * timer threads do their work.
 */
public final class MonitorRun {
    public static final String ADDRESS = "00:80:E1:DD:EE:FF";

    private MonitorRun() {
    }

    public static MonitorStandIn monitorInRange() {
        MonitorStandIn monitor = new MonitorStandIn(RuntimeEnvironment.getApplication(), ADDRESS);
        monitor.setEcg(92, 18, 0);
        monitor.setSpO2(97, 88, 0);
        monitor.setTemp(38.4);
        monitor.setNibpResult(128, 98, 84);
        return monitor;
    }

    /** The settings as the app stores them. */
    public static DefaultPrefs prefs() {
        return new DefaultPrefs(RuntimeEnvironment.getApplication());
    }

    public static ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper's clock on in 100 ms steps, giving the other threads, and the app's
     * own timers, which keep real time, 40 ms at each.
     */
    public static void run(long millis) {
        runInSteps(millis, 100);
    }

    /** Runs on in 100 ms steps until the condition holds, for at most the time given. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** The same in steps of a second, for long waits. */
    public static void runLong(long millis) {
        runInSteps(millis, 1000);
    }

    private static void runInSteps(long millis, long step) {
        for (long t = 0; t < millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses the Bluetooth button and picks the first monitor that the search lists. */
    public static void connect(MainActivity activity) {
        activity.findViewById(R.id.btnBtCtr).performClick();
        run(500);
        ListView devices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        devices.performItemClick(null, 0, 0);
        awaitConnected();
    }

    /**
     * Runs on until the connecting dialog has gone, which the app's own timer does 800 ms (real
     * time) after connecting, just as it asks for the versions; then a second for the replies.
     */
    public static void awaitConnected() {
        runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        run(1000);
    }

    public static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int textColor(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    public static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /** A private part of the activity that the test looks into, such as its sound pool. */
    @SuppressWarnings("unchecked")
    public static <T> T part(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many pixels of the given colour a drawing shows. */
    public static int pixelsOf(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
