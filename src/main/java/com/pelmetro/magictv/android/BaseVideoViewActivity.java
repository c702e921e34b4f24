/*
 * Runs the player screen's session with the box. onCreate takes over the session handed in by the
 * intent, sets the quality, and then either powers the box on for a given channel or asks for the
 * current channel. Replies come into onResponse and are moved to the UI thread. A stream-prepare
 * reply stores the play URL, calls the subclass hook and restarts a ten-step countdown; an error
 * reply shows its message. A handler sends a keep-alive every ten seconds until finish, which
 * stops both timers and logs off on a worker thread. Subclasses supply zooming, reloading and the
 * countdown itself.
 */
package com.pelmetro.magictv.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.SocketException;
import java.util.Map;

/**
 * Common part of the player screens: opens its own MagicTV session from the intent, asks the box
 * for the stream, counts down to playback, keeps the session alive and logs off on finish.
 */
public abstract class BaseVideoViewActivity extends Activity implements View.OnTouchListener,
        MagicTV.MagicTVResponseHandler {
    private static final String LOGTAG = "SKMTV-BVVA";
    /**
     * Delay before the first keep-alive and between later ones, in milliseconds.
     */
    private static final int KEEPALIVE_MS = 10000;

    /**
     * Stays null when the MagicTV constructor throws; finish checks for that.
     */
    protected MagicTV _magicTV;
    /**
     * Shown indeterminate and cancelable in onCreate, and set to null once dismissed so a second
     * error reply doesn't dismiss it again.
     */
    protected ProgressDialog _pd;
    protected TextView tvDebug;
    protected String _toplayurl;
    /**
     * Set to 10 on every stream-prepare reply, just before the countdown runnable is posted.
     */
    protected int _playCountdown;
    /**
     * True only when finish came from the back key.
     */
    protected boolean _backpressed;

    private final Handler _handler = new Handler();
    /**
     * Made once, on the first stream-prepare reply, and kept so that removeCallbacks always
     * matches the instance that was posted.
     */
    private Runnable _countdown;

    private final Runnable _keepAlive = new Runnable() {
        @Override
        public void run() {
            _magicTV.keepAlive();
            // Reposting itself keeps the chain going until finish removes it.
            _handler.postDelayed(this, KEEPALIVE_MS);
        }
    };

    /**
     * Called on every touch release.
     */
    protected abstract void switchZoomLevel();

    protected abstract void setDefaultZoomLevel();

    /**
     * Called on the UI thread after _toplayurl is set and before the countdown is posted.
     */
    protected abstract void onStreamPrepared();

    /**
     * Run from options menu item 1.
     */
    protected abstract void reload();

    protected abstract Runnable getCountdownRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview);
        tvDebug = (TextView) findViewById(android.R.id.text1);
        _pd = ProgressDialog.show(this, getString(R.string.vva_wait), getString(R.string.vva_wait_msg), true, true);
        try {
            // The constructor can throw SocketException; the screen then closes at once and
            // returns, so no code below touches the null session.
            _magicTV = new MagicTV(this);
        } catch (SocketException e) {
            Log.e(LOGTAG, "MagicTV init error", e);
            finish();
            return;
        }
        Intent intent = getIntent();
        // The intent carries the session the main screen logged in with, so this screen reuses it
        // rather than registering again.
        _magicTV.readFromIntent(intent);
        // The int extra is narrowed to a byte; with no extra the normal quality is used.
        _magicTV.setQuality((byte) intent.getIntExtra("quality", MagicTV.QUALITY_NORMAL));
        if (intent.hasExtra("channel")) {
            // The box's ACK of the power-on key makes MagicTV prepare the stream.
            _magicTV.setChannel(Integer.parseInt(intent.getStringExtra("channel")), false);
            _magicTV.sendKey(MagicTV.KEY_POWERON);
        } else {
            // With no channel given, the current channel is asked for; the box is powered on and a
            // stream-prepare reply follows.
            _magicTV.getCurrentChannel();
        }
        // Posted only after the session exists, so the keep-alive never runs on a null session.
        _handler.postDelayed(_keepAlive, KEEPALIVE_MS);
    }

    @Override
    public void onResponse(short opcode, final Map<String, String> values) {
        // Other opcodes are ignored here.
        if (opcode == MagicTV.OPCODE_STREAM_PREPARE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _toplayurl = values.get("url");
                    onStreamPrepared();
                    View button = findViewById(android.R.id.button1);
                    if (button != null)
                        button.setEnabled(true);
                    // A later prepare, from a picked recording or a reload, restarts the countdown
                    // from 10.
                    _playCountdown = 10;
                    if (_countdown == null)
                        _countdown = getCountdownRunnable();
                    View decor = getWindow().getDecorView();
                    // Removing first keeps a repeated prepare from leaving two countdowns queued.
                    decor.removeCallbacks(_countdown);
                    decor.post(_countdown);
                }
            });
        } else if (opcode == MagicTV.OPCODE_ERROR) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // May already be null after an earlier error.
                    if (_pd != null) {
                        _pd.dismiss();
                        _pd = null;
                    }
                    tvDebug.setVisibility(View.VISIBLE);
                    tvDebug.setText(values.get("msg"));
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for every event, ACTION_DOWN included, keeps the view receiving the whole
        // gesture, so each tap switches zoom once, on release.
        if (event.getAction() == MotionEvent.ACTION_UP)
            switchZoomLevel();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are the two cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.vva_m_0);
        menu.add(0, 1, 0, R.string.vva_m_1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            Intent i = new Intent(this, RecordingListActivity.class);
            // The list screen gets the same session and answers under request code 0.
            _magicTV.writeToIntent(i);
            startActivityForResult(i, 0);
            return true;
        case 1:
            reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chosen recording is prepared at the current quality, and its stream-prepare reply comes
     * back through onResponse like the first one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RecordingListActivity returns the chosen recording id as the result code.
        if (requestCode == 0 && data != null)
            _magicTV.streamPrepare(resultCode, true, _magicTV.getQuality());
    }

    @Override
    public void onBackPressed() {
        // Back leaves the player screen; finish() logs off.
        _backpressed = true;
        finish();
    }

    @Override
    public void finish() {
        // Both timers stop first so nothing is posted to the session once it starts closing.
        _handler.removeCallbacks(_keepAlive);
        if (_countdown != null)
            getWindow().getDecorView().removeCallbacks(_countdown);
        if (_magicTV != null) {
            // Copied into a final local for the worker thread.
            final MagicTV magicTV = _magicTV;
            // One worker, off the UI thread, sends the log-off itself before the socket closes.
            new Thread() {
                public void run() {
                    magicTV.setUseThread(false);
                    magicTV.logoff();
                    magicTV.cleanUp();
                }
            }.start();
        }
        // The activity finishes without waiting for the worker.
        super.finish();
    }

    /**
     * This build has no ad library, so no ad is shown.
     */
    protected void configureAdView(View view) {
    }
}
