package com.pelmetro.magictv.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.TvBox;

/** Test helpers: the box stand-in, the main screen's stored host, and waiting on the main looper. */
final class Stage {
    static final String BOX_DATA = "stubs/box/box-data.txt";

    static TvBox startBox() throws Exception {
        return new TvBox(Paths.get(BOX_DATA), 0);
    }

    /** Keeps MainActivity's stored host and port at the box stand-in, so no scan is broadcast. */
    static void presetHost(String host, int port) {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("MainActivity", 0).edit().putString("ip", host).putInt("port", port).commit();
    }

    /** Runs the main looper, then timers due in the next step, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
