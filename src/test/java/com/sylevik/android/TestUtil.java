package com.sylevik.android;

import android.support.v4.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: background work (AsyncTask, Volley, downloads) runs on real threads, so the main
 * looper is idled in a loop with short sleeps until the expected state shows.
 */
public final class TestUtil {

    private TestUtil() {
    }

    /**
     * The app's singletons are static and outlive a Robolectric test, while each test gets a new
     * application and files: clear them (and Picasso's and the broadcast manager's) so a test
     * builds its own.
     */
    public static void resetSingletons() {
        try {
            for (String name : new String[]{"com.sylevik.android.application.DatasourceSingleton",
                    "com.sylevik.android.application.ExoPlayerSingleton",
                    "com.sylevik.android.application.VolleySingleton"}) {
                Field field = Class.forName(name).getDeclaredField("sInstance");
                field.setAccessible(true);
                field.set(null, null);
            }
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
            // Receivers of earlier tests (activities, fragments, services) stay in its instance.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** How many receivers the app's local broadcast manager holds for this action. */
    public static int receivers(String action) {
        try {
            Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
            actions.setAccessible(true);
            List<?> records = ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(
                    RuntimeEnvironment.getApplication()))).get(action);
            return records == null ? 0 : records.size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * From now on, records what background threads throw and do not catch, as a device would
     * crash on it.
     */
    public static List<Throwable> recordUncaught() {
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                thrown.add(e);
            }
        });
        return thrown;
    }

    /** Idles the main looper, advancing the fake clock by stepMs each round, until done is true. */
    public static void waitFor(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                if (done.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Idles the main looper with short sleeps for about the given real time. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
