/*
 * Drives MainActivity under Robolectric against a TvBox on loopback. presetHost fills the scan
 * form, open builds the activity, and waitFor polls until the probed box shows in the list. The
 * list holds a found-boxes header, the found boxes, a saved-boxes header and the saved boxes, and
 * rows reads it back as text. Tapping a box logs in and starts a player activity, whose intent
 * carries the session string, the quality and any channel. Boxes logged into are kept in the
 * MainActivity preferences file and listed on the next start. Other tests go through the context
 * menu, options menu and dialogs and check what they store.
 */
package com.pelmetro.magictv.android;

import static com.pelmetro.magictv.android.Stage.presetHost;
import static com.pelmetro.magictv.android.Stage.row;
import static com.pelmetro.magictv.android.Stage.tap;
import static com.pelmetro.magictv.android.Stage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.CheckIp;
import standin.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TvBox _box;
    /**
     * Every activity opened here is finished in tearDown, before the box closes.
     */
    private final List<ActivityController<MainActivity>> _controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        _box = Stage.startBox();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : _controllers)
            c.get().finish();
        _box.close();
    }

    private MainActivity open(Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        _controllers.add(c);
        return c.get();
    }

    /** Opens the main screen against the box stand-in and waits for the box in the list. */
    private MainActivity openAndScan() {
        presetHost("127.0.0.1", _box.getPort());
        MainActivity a = open(null);
        waitFor("the box in the list", () -> row(a, "Living Room") == 1);
        return a;
    }

    private SharedPreferences prefs(MainActivity a) {
        return a.getSharedPreferences("MainActivity", 0);
    }

    /** The text each list row shows: the header label, or the name and detail line. */
    static List<String> rows(MainActivity a) {
        ListView lv = a.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            TextView header = v.findViewById(android.R.id.edit);
            rows.add(header.getVisibility() == View.VISIBLE ? "[" + header.getText() + "]"
                    : ((TextView) v.findViewById(android.R.id.text1)).getText() + " | "
                            + ((TextView) v.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private Intent tapAndWaitForPlayer(MainActivity a, int position) {
        tap(a, position);
        // Peeking leaves the start queued; the get below takes it off, so a later tap waits for
        // its own start.
        waitFor("the player screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Depth-first with the root first, so get(0) is the first match in layout order.
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private static View dialogView(AlertDialog d) {
        return d.getWindow().getDecorView();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a context menu entry on a list row, as the window does. */
    private static void contextItem(MainActivity a, int id, int position) {
        // Position and id are both the row position; no target view is needed.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The override hands the row position to the activity through getMenuInfo.
        MenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // The context-menu feature routes the item to onContextItemSelected, as a real long press
        // would.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    @Test
    public void opensWithScanFormAndBothHeaders() {
        // Port 1 differs from the box's port, so the list shows only the two headers.
        presetHost("127.0.0.1", 1);
        MainActivity a = open(null);
        assertEquals("127.0.0.1", ((EditText) a.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("1", ((EditText) a.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Scan", ((Button) a.findViewById(android.R.id.button1)).getText().toString());
        assertEquals(List.of("[Boxes found]", "[Saved boxes]"), rows(a));
    }

    @Test
    public void scanListsTheBoxWithModelVersionAddressAndQuality() {
        MainActivity a = openAndScan();
        // The row 1 detail gives model, version, address and port, then the box's quality, here
        // the global setting.
        assertEquals(List.of("[Boxes found]", "Living Room | MTV7000 2.1.4@127.0.0.1:" + _box.getPort()
                + " Q=Global setting", "[Saved boxes]"), rows(a));
        // A second scan must list the box again.
        a.findViewById(android.R.id.button1).performClick();
        Stage.drag(a.findViewById(android.R.id.list));
        waitFor("the box listed again", () -> row(a, "Living Room") == 1);
    }

    @Test
    public void scanWithEmptyPortUsesTheDefaultPortAndKeepsHostAndPort() throws Exception {
        // A box bound to DEFAULT_PORT answers the scan when the port field is left empty;
        // try-with-resources closes it afterwards.
        try (TvBox onDefaultPort = new TvBox(Paths.get(Stage.BOX_DATA), MagicTV.DEFAULT_PORT)) {
            presetHost("127.0.0.1", 1);
            MainActivity a = open(null);
            ((EditText) a.findViewById(android.R.id.text2)).setText("");
            a.findViewById(android.R.id.button1).performClick();
            waitFor("the box on the default port", () -> row(a, "Living Room") == 1);
            // Both the host and the defaulted port are written to preferences.
            assertEquals(MagicTV.DEFAULT_PORT, prefs(a).getInt("port", 0));
            assertEquals("127.0.0.1", prefs(a).getString("ip", null));
        }
    }

    @Test
    public void scanOfAnUnknownHostShowsTheErrorDialog() {
        // The .invalid domain cannot resolve, so the scan fails with the unknown-host message.
        presetHost("no-such-box.invalid", 1);
        open(null);
        Stage.waitForDialog("Unknown host. Check the host name or address.");
    }

    @Test
    public void loginStartsThePreferredPlayerWithSessionAndQualityByNetworkType() {
        MainActivity a = openAndScan();
        // Quality depends on network type: q_w is used on Wi-Fi and q_m on mobile.
        prefs(a).edit().putInt("q_w", 80).putInt("q_m", 30).commit();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Row 1 is the first found box.
        Intent player = tapAndWaitForPlayer(a, 1);
        assertEquals(ExoVideoViewActivity.class.getName(), player.getComponent().getClassName());
        // Session string handed to the player: host, box port, client id 4097 and two more fields,
        // separated by |.
        assertEquals("127.0.0.1|" + _box.getPort() + "|4097|0|false", player.getStringExtra("mtv_args"));
        assertEquals(30, player.getIntExtra("quality", -1));
        // There is no channel extra when the main screen was opened without one.
        assertFalse(player.hasExtra("channel"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After the network type changes, a rescan and a second login pick the Wi-Fi value, 80.
        a.findViewById(android.R.id.button1).performClick();
        waitFor("the box listed again", () -> row(a, "Living Room") == 1);
        assertEquals(80, tapAndWaitForPlayer(a, 1).getIntExtra("quality", -1));
    }

    @Test
    public void aBadRegisterReplyShowsTheLoginErrorDialog() throws Exception {
        MainActivity a = openAndScan();
        // The box is closed and its port taken over by a raw socket, so the tapped row still
        // points at it.
        int port = _box.getPort();
        _box.close();
        try (DatagramSocket fake = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))) {
            DatagramPacket register = tapAndReceiveRegister(a, fake);
            // This four-byte register reply makes the login fail.
            byte[] reply = Stage.frame(MagicTV.OPCODE_REGISTER, new byte[4]);
            fake.send(new DatagramPacket(reply, reply.length, register.getSocketAddress()));
            Stage.waitForDialog("Unable to send login request to server.");
            // No player screen is started on a failed login.
            assertNull(shadowOf(a).getNextStartedActivityForResult());
        }
    }

    /** Taps the first box with the test's socket standing in for it; returns the register request. */
    private static DatagramPacket tapAndReceiveRegister(MainActivity a, DatagramSocket fake) throws Exception {
        // The 10 s timeout makes a missing register request fail the test instead of hanging it.
        fake.setSoTimeout(10000);
        tap(a, 1);
        DatagramPacket register = new DatagramPacket(new byte[512], 512);
        fake.receive(register);
        return register;
    }

    @Test
    public void aBoxFoundBetweenTheTapAndTheLogInIsNotTheOneSaved() throws Exception {
        MainActivity a = openAndScan();
        int port = _box.getPort();
        _box.close();
        // A second box from the same data, also named Living Room, runs on another port while a
        // raw socket holds the first box's port.
        try (TvBox other = Stage.startBox();
                DatagramSocket fake = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))) {
            DatagramPacket register = tapAndReceiveRegister(a, fake);
            // The probe goes out on the screen's session while its login waits, adding a fourth
            // row.
            a._magicTV.probeDevices("127.0.0.1", other.getPort());
            waitFor("the other box in the list", () -> rows(a).size() == 4);
            byte[] reply = Stage.frame(MagicTV.OPCODE_REGISTER, new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 });
            fake.send(new DatagramPacket(reply, reply.length, register.getSocketAddress()));
            waitFor("the player screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
            // Only the tapped box, at the original port, is saved; the tab-separated entry holds
            // host, port, name, model, version and the box's quality field.
            assertEquals(Set.of("127.0.0.1\t" + port + "\tLiving Room\tMTV7000\t2.1.4\t-1"), prefs(a).getStringSet("saved", null));
        }
    }

    @Test
    public void aScreenDestroyedWithoutFinishClosesItsSession() throws Exception {
        // The first screen's session is kept before recreate destroys that screen without finish.
        MagicTV session = openAndScan()._magicTV;
        _controllers.get(0).recreate();
        try (DatagramSocket fake = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            // A probe on the old session must not reach this socket within 500 ms; the timeout is
            // the passing case.
            fake.setSoTimeout(500);
            session.probeDevices("127.0.0.1", fake.getLocalPort());
            fake.receive(new DatagramPacket(new byte[512], 512));
            // fail throws AssertionError, which the catch below doesn't take, so a received probe
            // fails the test.
            fail("the old session still sends");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void aBoxLoggedInToIsSavedAndListedOnTheNextStart() {
        // Logging in from the first screen saves the box; the second screen lists it under the
        // saved header at row 3.
        tapAndWaitForPlayer(openAndScan(), 1);
        MainActivity next = openAndScan();
        waitFor("the saved box", () -> rows(next).size() == 4);
        assertEquals("[Saved boxes]", rows(next).get(2));
        assertEquals("Living Room | MTV7000 2.1.4@127.0.0.1:" + _box.getPort() + " Q=Global setting", rows(next).get(3));
    }

    @Test
    public void editSetsQualityPerBoxAndRenamesOnlySavedBoxes() {
        tapAndWaitForPlayer(openAndScan(), 1);
        MainActivity a = openAndScan();
        waitFor("the saved box", () -> rows(a).size() == 4);

        // Item 3 is edit; on row 1, a found box, the name field is disabled.
        contextItem(a, 3, 1);
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(find(dialogView(found), EditText.class).get(0).isEnabled());
        find(dialogView(found), CheckBox.class).get(0).performClick();
        // A slider at 100 gives 5000kbps for this box.
        find(dialogView(found), SeekBar.class).get(0).setProgress(100);
        ok(found);
        assertTrue(rows(a).get(1).endsWith("Q=5000kbps"));

        // Row 3 is the saved box, and its name can be changed.
        contextItem(a, 3, 3);
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = find(dialogView(saved), EditText.class).get(0);
        assertTrue(name.isEnabled());
        name.setText("Den");
        find(dialogView(saved), CheckBox.class).get(0).performClick();
        // A slider at 0 gives the audio-only 64kbps.
        find(dialogView(saved), SeekBar.class).get(0).setProgress(0);
        ok(saved);
        assertTrue(rows(a).get(3), rows(a).get(3).startsWith("Den | ") && rows(a).get(3).endsWith("Q=64kbps (audio only)"));
        Set<String> stored = prefs(a).getStringSet("saved", null);
        // The stored entry takes the new name and ends in 0, the slider value set here.
        assertEquals(Set.of("127.0.0.1\t" + _box.getPort() + "\tDen\tMTV7000\t2.1.4\t0"), stored);
    }

    @Test
    public void deleteIsOfferedForSavedBoxesOnlyAndRemovesThem() {
        tapAndWaitForPlayer(openAndScan(), 1);
        MainActivity a = openAndScan();
        waitFor("the saved box", () -> rows(a).size() == 4);
        ListView lv = a.findViewById(android.R.id.list);
        ContextMenuBuilder found = new ContextMenuBuilder(a);
        // Item 4, delete, is built for row 3, a saved box, but not for row 1, a found one.
        a.onCreateContextMenu(found, lv, new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        assertNull(found.findItem(4));
        ContextMenuBuilder saved = new ContextMenuBuilder(a);
        a.onCreateContextMenu(saved, lv, new AdapterView.AdapterContextMenuInfo(null, 3, 3));
        assertNotNull(saved.findItem(4));

        contextItem(a, 4, 3);
        // Deleting drops the saved row, leaving the headers and the found box; the stored set
        // remains but is empty.
        assertEquals(3, rows(a).size());
        assertTrue(prefs(a).getStringSet("saved", null).isEmpty());
    }

    @Test
    public void changeQualityStoresBothSlidersAndTheLock() {
        MainActivity a = openAndScan();
        // Options item 0 opens the quality dialog with the Wi-Fi and mobile sliders.
        shadowOf(a).clickMenuItem(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> bars = find(dialogView(d), SeekBar.class);
        // Until the check box is clicked, the mobile slider is disabled and follows the first one:
        // setting 75 moves both.
        assertFalse(bars.get(1).isEnabled());
        bars.get(0).setProgress(75);
        assertEquals(75, bars.get(1).getProgress());
        find(dialogView(d), CheckBox.class).get(0).performClick();
        bars.get(1).setProgress(10);
        ok(d);
        assertEquals(75, prefs(a).getInt("q_w", -1));
        assertEquals(10, prefs(a).getInt("q_m", -1));
        // With a default of true, this check fails unless false was stored.
        assertFalse(prefs(a).getBoolean("q_mlock", true));
    }

    @Test
    public void preferredPlayerStoresVitamioButOnlyNotesTheExternalChoice() {
        MainActivity a = openAndScan();
        // Options item 6 is the preferred-player list.
        shadowOf(a).clickMenuItem(6);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(1);
        assertEquals("The external player can't be chosen as the preferred player.", ShadowToast.getTextOfLatestToast());
        // -1 is the default here, so nothing was stored for the external choice.
        assertEquals(-1, prefs(a).getInt("player", -1));
        shadowOf(d).clickOnItem(0);
        assertEquals(0, prefs(a).getInt("player", -1));
        // A login now starts the Vitamio player.
        assertEquals(VitamioVideoViewActivity.class.getName(), tapAndWaitForPlayer(a, 1).getComponent().getClassName());
    }

    @Test
    public void enableLoggingWritesTheLogFileAndInstallsTheCrashHandler() throws Exception {
        // The default handler is global, so it is saved here and restored in finally for the tests
        // that follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MainActivity a = openAndScan();
            shadowOf(a).clickMenuItem(5);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() != before);
            // A rescan produces a probe reply for the log to record.
            a.findViewById(android.R.id.button1).performClick();
            waitFor("the box listed again", () -> row(a, "Living Room") == 1);
            File log = new File(Log.getLogFile());
            assertTrue(log.getName().startsWith("skmtv_"));
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text, text.contains("Exception handler installed") && text.contains("onResponse: opcode=1004"));
        } finally {
            // Logging and the crash handler are turned back off even when an assertion fails.
            Log.disableLogging();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity a = openAndScan();
        // Options item 1 is About.
        shadowOf(a).clickMenuItem(1);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("MagicTV Streaming Player for Android 1.0"));
    }

    @Test
    public void olderBoxesShowsItsNotice() {
        MainActivity a = openAndScan();
        // The menu is filled by the activity's own onCreateOptionsMenu, and item 2 is sent through
        // onMenuItemSelected.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2));
        assertEquals(a.getString(R.string.ma_odc_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startedWithDeviceAndChannelLogsInToThatBoxAndPassesTheChannel() {
        presetHost("127.0.0.1", _box.getPort());
        // The device extra names the box to log in to; the channel extra is passed on as a string.
        MainActivity a = open(new Intent().putExtra("device", "Living Room").putExtra("channel", "4098"));
        waitFor("the player screen", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent player = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("4098", player.getStringExtra("channel"));
        // After using it, the activity removes the device extra from its own intent.
        assertFalse(a.getIntent().hasExtra("device"));
    }

    @Test
    public void aTapInBroadcastModeKeepsTheExternalAddress() throws Exception {
        // CheckIp on its fixed port answers the external-address lookup.
        try (CheckIp checkIp = new CheckIp(CheckIp.PORT)) {
            MainActivity a = openAndScan();
            // With the stored host cleared, the tap goes ahead.
            prefs(a).edit().putString("ip", "").commit();
            tapAndWaitForPlayer(a, 1);
            waitFor("the external address", () -> prefs(a).getString("autowanip", "").length() > 0);
            // The address CheckIp reports is stored as autowanip.
            assertEquals("127.0.0.1", prefs(a).getString("autowanip", ""));
        }
    }
}
