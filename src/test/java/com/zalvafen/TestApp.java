package com.zalvafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalvafen.dino.R;
import com.zalvafen.json.Database;
import com.zalvafen.main.MainActivity;
import com.zalvafen.main.MainFragment;
import com.zalvafen.main.StartActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers shared by the tests: the app keeps its state in static fields, which outlive a test. */
public final class TestApp {

    private TestApp() {
    }

    /** Clears the statics that would carry one test's preferences and database into the next. */
    public static void reset() throws Exception {
        setStatic(Database.class, "sp", null);
        setStatic(Database.class, "isDevModus", false);
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        setStatic(StartActivity.class, "initConfig", false);
        setStatic(MainFragment.class, "staticDataCategory", null);
        setStatic(MainActivity.class, "mMenuDialogFragment", null);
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

    /** Finds the first view under root (root included) that matches; null if none does. */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Finds the view showing the text, anywhere under root; null if none does. */
    public static TextView findText(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Finds the card (the view with id cv) that shows the text; null if none does. */
    public static View findCard(View root, String text) {
        return find(root, v -> v.getId() == R.id.cv && findText(v, text) != null);
    }

    /** Taps the card that shows the text, scrolling the list to it. */
    public static void tapCard(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        View card = findCard(root, text);
        for (int i = 0; card == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            card = findCard(root, text);
        }
        card.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextController(from, cls).get();
    }

    /** Like next, but hands back the controller, for a later pause, resume or recreate. */
    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The cards that the screen's main list shows, once it shows at least one. */
    public static RecyclerView cards(Activity activity) throws Exception {
        waitUntil(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** Starts the app and opens the page behind the start card with the title. */
    public static MainActivity openPage(String title) throws Exception {
        StartActivity start = start();
        tapCard(start, title);
        MainActivity main = next(start, MainActivity.class);
        cards(main);
        return main;
    }

    /** Asks the local WordPress directly (a GET, or a form POST when form is given). */
    public static String site(String path, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8080/index.php/wp-json/wp/v2/" + path)
                .openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Starts the app as the launcher does and waits until its config has loaded. */
    public static StartActivity start() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil(() -> (Boolean) getStatic(StartActivity.class, "initConfig"));
        return activity;
    }
}
