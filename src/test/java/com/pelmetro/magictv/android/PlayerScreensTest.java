package com.pelmetro.magictv.android;

import static com.pelmetro.magictv.android.Stage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.exoplayer.VideoSurfaceView;

import io.vov.vitamio.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.TvBox;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerScreensTest.SurfaceViewWithSurface.class)
public class PlayerScreensTest {
    /** The host's part: a surface view whose holder hands out a valid surface. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * There is one holder per shadowed view, returned on every getHolder call, so the holder a
         * screen registers its callbacks on is the same one the tests later pass to surfaceCreated
         * and surfaceDestroyed.
         */
        private final FakeSurfaceHolder _holder = new FakeSurfaceHolder() {
            // It is built from a SurfaceTexture so that a Surface object exists without a display,
            // and it is created once with its holder and then reused.
            private final Surface _surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return _surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return _holder;
        }
    }

    /**
     * The box is new for each test, so counters such as playlistFetches and keepAlives start at
     * zero in every test.
     */
    private TvBox _box;
    private final List<ActivityController<? extends Activity>> _controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        _box = Stage.startBox();
    }

    @After
    public void tearDown() {
        // The screens are finished while the box is still open, and close then joins the box's
        // receive thread before returning.
        for (ActivityController<? extends Activity> c : _controllers)
            c.get().finish();
        _box.close();
    }

    /**
     * This goes through the main screen's log-in to get the intent it would start a player with,
     * then retargets that intent to the requested screen, so the extras set by log-in stay in
     * place.
     */
    private <T extends BaseVideoViewActivity> T play(Class<T> screen) {
        return open(screen, Stage.loginIntent(_box).setClass(RuntimeEnvironment.getApplication(), screen));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start and resume, and the controller is kept
        // so that tearDown can finish the activity.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        _controllers.add(c);
        return c.get();
    }

    private static String debugText(BaseVideoViewActivity a) {
        // Hidden debug text counts as empty, so a test can expect "" for nothing shown even when
        // the view still holds an old message, as the Vitamio test does with its buffering text.
        return a.tvDebug.getVisibility() == View.VISIBLE ? a.tvDebug.getText().toString() : "";
    }

    /** Waits for the box's stream and the first countdown step, then runs the countdown out. */
    private void countDown(BaseVideoViewActivity a) {
        waitFor("the countdown", () -> debugText(a).equals("Playing in 9 s"));
        // This makes at most ten one-second steps, each running the timers due in that second, and
        // stops once _playCountdown reaches zero. From 9 it therefore takes nine steps, and a
        // countdown stuck above zero ends here after ten steps without failing.
        for (int i = 0; i < 10 && a._playCountdown > 0; i++)
            Stage.advance(Duration.ofSeconds(1));
    }

    private static void tapOn(View v) {
        // Down and up share one time and the point (5, 5), so the view sees a tap with no movement
        // or delay.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static <T extends View> T child(BaseVideoViewActivity a, Class<T> type) {
        // The player view is expected as the layout's first child, and any other type there makes
        // cast throw ClassCastException.
        FrameLayout layout = a.findViewById(R.id.layout);
        return type.cast(layout.getChildAt(0));
    }

    @Test
    public void exoPlayerScreenPowersTheBoxOnPreparesTheStreamAndPlaysIt() {
        ExoVideoViewActivity a = play(ExoVideoViewActivity.class);
        countDown(a);
        waitFor("the playlist fetched", () -> _box.playlistFetches() == 1);
        assertTrue(_box.isOn());
        // 66 is the quality byte the screen put in its stream-prepare request, which the box
        // stores as sent.
        assertEquals(66, _box.getQuality());
        waitFor("the player ready", () -> !debugText(a).equals("Connecting…"));
        VideoSurfaceView surface = child(a, VideoSurfaceView.class);
        // Robolectric creates no real surface, so the test hands the holder to the screen's
        // callback itself.
        a.surfaceCreated(surface.getHolder());
        assertNull(a._pd);

        // Pause toggles: the first click shows "Paused" and the second hides the text again.
        a.findViewById(R.id.pauseButton).performClick();
        assertEquals("Paused", debugText(a));
        a.findViewById(R.id.pauseButton).performClick();
        assertEquals("", debugText(a));

        // For 1280x720 at pixel ratio 1, the expected width-to-height ratio is 1280 × 1.3333334 /
        // 1024 ≈ 1.667, and a tap on the surface then switches it to 1.25.
        a.onVideoSizeChanged(1280, 720, 1f);
        assertEquals(1280 * 1.3333334f / 1024, surface.getVideoWidthHeightRatio(), 0.001);
        tapOn(surface);
        assertEquals(1.25f, surface.getVideoWidthHeightRatio(), 0.001);
    }

    @Test
    public void exoPlayerScreenTakesANewStreamWhilePlayingAndWhileBuilding() {
        ExoVideoViewActivity a = play(ExoVideoViewActivity.class);
        countDown(a);
        waitFor("the player ready", () -> _box.playlistFetches() == 1 && debugText(a).isEmpty());
        // The url names tv1.m3u8 on the box, the playlist name the box gives its first prepared
        // stream.
        Map<String, String> stream = Map.of("url", "http://127.0.0.1:" + _box.getPort() + "/tv1.m3u8");
        // onResponse is called directly, as though the box had answered, while the first player is
        // playing.
        a.onResponse(MagicTV.OPCODE_STREAM_PREPARE, stream);
        a.surfaceDestroyed(child(a, VideoSurfaceView.class).getHolder());
        countDown(a);
        // This second reply is delivered after another countdown, while a player for the previous
        // reply is being built.
        a.onResponse(MagicTV.OPCODE_STREAM_PREPARE, stream);
        waitFor("the replaced build's fetch", () -> _box.playlistFetches() == 2);
        // Half a second of real time lets the replaced build finish its background work, while
        // waitFor keeps idling the looper so its result is delivered before the last countdown.
        long settled = System.currentTimeMillis() + 500;
        waitFor("the replaced build's result", () -> System.currentTimeMillis() > settled);
        countDown(a);
        // The three fetches come from the first player, the replaced build and the player for the
        // newest reply.
        waitFor("the new stream ready", () -> _box.playlistFetches() == 3 && debugText(a).isEmpty());
    }

    @Test
    public void exoPlayerScreenReloadBeforeAnyStreamDoesNothing() {
        Intent intent = Stage.loginIntent(_box).setClass(RuntimeEnvironment.getApplication(), ExoVideoViewActivity.class);
        // The intent is taken while the box runs and the box is then closed, so the screen opens
        // with a session but no stream ever arrives.
        _box.close();
        ExoVideoViewActivity a = open(ExoVideoViewActivity.class, intent);
        // Menu item 1 is reload, and with no stream yet it must leave the screen open.
        shadowOf(a).clickMenuItem(1);
        assertFalse(a.isFinishing());
    }

    @Test
    public void exoPlayerScreenShowsTheFailureDialogAfterFiveRetries() {
        ExoVideoViewActivity a = play(ExoVideoViewActivity.class);
        // Every playlist request now answers 404, so each attempt to load the stream fails until
        // the screen gives up with the dialog.
        _box.breakPlaylists(true);
        countDown(a);
        Stage.waitForDialog("Playback failed. Try again later.");
    }

    @Test
    public void vitamioScreenPlaysWithBufferingPauseAndRetry() {
        VitamioVideoViewActivity a = play(VitamioVideoViewActivity.class);
        countDown(a);
        waitFor("the player prepared", () -> a._pd == null);
        assertEquals(1, _box.playlistFetches());
        // The debug view still holds the last buffering message, "Buffering 100% 0x0", but it is
        // hidden, so debugText gives "".
        assertEquals("Buffering 100% 0x0", a.tvDebug.getText().toString());
        assertEquals("", debugText(a));
        a.findViewById(R.id.pauseButton).performClick();
        assertEquals("Paused", debugText(a));

        VideoView video = child(a, VideoView.class);
        tapOn(video);
        // A tap switches the video to a 4:3 aspect ratio.
        assertEquals(4f / 3f, video.getVideoAspectRatio(), 0.001);

        _box.breakPlaylists(true);
        // The player's error callback is called directly, and with the playlists broken each retry
        // fails as well.
        a.onError(null, 1, 0);
        Stage.waitForDialog("Playback failed. Try again later.");
        // This is read straight from the view regardless of visibility: the text for the fifth
        // retry is still in it.
        assertEquals("Retrying (5)", a.tvDebug.getText().toString());
    }

    @Test
    public void externalScreenHandsThePlaylistToAnotherApp() {
        ExternalVideoViewActivity a = play(ExternalVideoViewActivity.class);
        View button = a.findViewById(android.R.id.button1);
        countDown(a);
        // The screen hands the box's playlist URL to whichever app views HLS, marked with the HLS
        // MIME type.
        Intent view = shadowOf(a).getNextStartedActivity();
        String url = "http://127.0.0.1:" + _box.getPort() + "/tv1.m3u8";
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertEquals("application/vnd.apple.mpegurl", view.getType());

        assertTrue(button.isEnabled());
        // The button starts the same view intent again.
        button.performClick();
        assertEquals(url, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChannelFromTheLaunchingAppIsTheOnePrepared() {
        Intent intent = Stage.loginIntent(_box).setClass(RuntimeEnvironment.getApplication(), ExternalVideoViewActivity.class);
        // The channel extra is a decimal string, and the box ends up prepared on that channel; the
        // box accepts a channel only if it is listed in its data.
        ExternalVideoViewActivity a = open(ExternalVideoViewActivity.class, intent.putExtra("channel", "8193"));
        countDown(a);
        assertEquals(8193, _box.getChannel());
        assertEquals("http://127.0.0.1:" + _box.getPort() + "/tv1.m3u8", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void externalScreenWithNoAppForHlsShowsTheErrorDialog() {
        ExternalVideoViewActivity a = play(ExternalVideoViewActivity.class);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no installed activity resolves, as when no app plays HLS.
        shadowOf(a.getApplication()).checkActivities(true);
        countDown(a);
        Stage.waitForDialog("No external applications can open HLS Video!");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After the dialog is dismissed, the button tries again and the same dialog shows.
        a.findViewById(android.R.id.button1).performClick();
        Stage.waitForDialog("No external applications can open HLS Video!");
    }

    @Test
    public void recordingPickedFromTheMenuIsPreparedAndPlayed() {
        ExternalVideoViewActivity a = play(ExternalVideoViewActivity.class);
        countDown(a);
        // Menu item 0 asks for a recording, and the list screen is opened by hand with the
        // requested intent, which carries the session.
        shadowOf(a).clickMenuItem(0);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        RecordingListActivity list = open(RecordingListActivity.class, request.intent);
        ListView lv = list.getListView();
        waitFor("the recordings", () -> lv.getAdapter().getCount() == 3);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 3; i++)
            names.add(lv.getAdapter().getItem(i).toString());
        // These come newest first, the order Recording's compareTo gives.
        assertEquals(List.of("Late Film", "Evening News", "Match Highlights"), names);
        String detail = ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(android.R.id.text2)).getText().toString();
        // 01:30 is the running time in hours and minutes, as getTimeString prints it.
        assertTrue(detail, detail.endsWith(", 01:30, channel 2-1 Movies"));

        // The list's options menu is built and its item 0 invoked directly, and the list empties
        // at once.
        Menu menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(0, 0);
        assertEquals(0, lv.getAdapter().getCount());
        // A downward drag of 45 pixels loads the recordings again.
        Stage.drag(lv);
        waitFor("the recordings again", () -> lv.getAdapter().getCount() == 3);

        // Row 1 finishes the list with result code 101, which the player then prepares as a
        // recording, so the box reports recording mode with 101 as its current id.
        shadowOf(lv).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(101, shadowOf(list).getResultCode());
        // The result is passed back by hand, since the two activities were built separately.
        shadowOf(a).receiveResult(request.intent, 101, shadowOf(list).getResultIntent());
        countDown(a);
        assertTrue(_box.isRecording());
        assertEquals(101, _box.getChannel());
        // The box numbers each prepare, so after tv1 the second prepared stream, being a
        // recording, is named rec2.m3u8.
        assertEquals("http://127.0.0.1:" + _box.getPort() + "/rec2.m3u8", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void recordingListWithoutSessionCloses() {
        // Opened with an empty intent, the list finishes during setup.
        assertTrue(open(RecordingListActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void sessionIsKeptAliveAndLoggedOffOnBack() {
        ExternalVideoViewActivity a = play(ExternalVideoViewActivity.class);
        // Ten seconds of looper time bring one keep-alive to the box.
        Stage.advance(Duration.ofSeconds(10));
        waitFor("a keep-alive", () -> _box.keepAlives() == 1);
        // Back finishes the screen and logs its session off at the box.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        waitFor("the log-off", () -> _box.logoffs() == 1);
    }
}
