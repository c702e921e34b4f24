package com.pelmetro.magictv.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    /** Waits until an alert with this message shows. */
    static void waitForDialog(String message) {
        waitFor("the dialog: " + message, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    static void advance(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** The row of the list whose name is given. */
    static int row(MainActivity a, String name) {
        ListView lv = a.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals(String.valueOf(lv.getAdapter().getItem(i))))
                return i;
        return -1;
    }

    /** Starts a drag on the view, as a finger would. */
    static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 50, 0));
    }

    /** Taps the list row as the user would. */
    static void tap(MainActivity a, int position) {
        ListView lv = a.findViewById(android.R.id.list);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /** The intent MainActivity's log-in starts a player screen with, after a tap on the box. */
    static Intent loginIntent(TvBox box) {
        presetHost("127.0.0.1", box.getPort());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the box in the list", () -> row(a, "Living Room") > 0);
        tap(a, row(a, "Living Room"));
        waitFor("the player screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        a.finish();
        return intent;
    }

    /** A reply datagram as the box frames it: header, inner length, opcode, payload, 0xaa. */
    static byte[] frame(int opcode, byte[] payload) {
        return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(0x80000055)
                .put((byte) 0).putShort((short) (4 + payload.length)).putShort((short) opcode)
                .putShort((short) payload.length).put(payload).put((byte) 0xaa).array();
    }
}
