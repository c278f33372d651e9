package com.sylevik.android;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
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
     * application and files: clear them (and Picasso's) so a test builds its own.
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
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
