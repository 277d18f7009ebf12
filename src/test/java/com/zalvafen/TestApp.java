package com.zalvafen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalvafen.json.Database;
import com.zalvafen.main.StartActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Helpers shared by the tests: the app keeps its state in static fields, which outlive a test. */
public final class TestApp {

    private TestApp() {
    }

    /** Clears the statics that would carry one test's preferences and database into the next. */
    public static void reset() throws Exception {
        setStatic(Database.class, "sp", null);
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        setStatic(StartActivity.class, "initConfig", false);
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object getStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs the main looper (and its clock, in small steps) until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does and waits until its config has loaded. */
    public static StartActivity start() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil(() -> (Boolean) getStatic(StartActivity.class, "initConfig"));
        return activity;
    }
}
