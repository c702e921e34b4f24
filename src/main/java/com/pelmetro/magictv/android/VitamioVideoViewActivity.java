/*
 * Plays a stream in a Vitamio VideoView placed inside the layout provided by
 * BaseVideoViewActivity, and reports buffering, countdown and retry state in tvDebug. onCreate
 * adds the view only when the Vitamio library check passes, then wires the player listeners and a
 * pause toggle. A countdown runnable ticks once a second, blanking the surface, and when the count
 * runs out it opens _toplayurl. Errors and stream ends reload the MagicTV playlist until more than
 * five retries have failed, after which an alert is shown. Zoom switches the view between 16:9 and
 * 4:3.
 */
package com.pelmetro.magictv.android;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

public class VitamioVideoViewActivity extends BaseVideoViewActivity implements MediaPlayer.OnBufferingUpdateListener, 
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final String LOGTAG = VitamioVideoViewActivity.class.getSimpleName();

    private VideoView mVideoView = null;
    private int _retry = 0;
    private boolean _narrowScreen;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(LOGTAG, "Using Vitamio");

        // When the check fails, mVideoView stays null.
        if (LibsChecker.checkVitamioLibs(this)) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            mVideoView = new VideoView(this);
            FrameLayout layout = (FrameLayout) findViewById(R.id.layout);
            // Inserting at index 0 puts the video below the layout's other children, so they draw
            // over it.
            layout.addView(mVideoView, 0, lp);

            mVideoView.requestFocus();
            mVideoView.setClickable(true);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnTouchListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnBufferingUpdateListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setVideoLayout(2, 16F/9F);

            configureAdView(mVideoView);

            findViewById(R.id.pauseButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pausing shows the paused text and resuming hides it; any exception is
                    // printed and ignored.
                    try {
                        if (mVideoView.isPlaying()) {
                            mVideoView.pause();
                            tvDebug.setText(R.string.vva_paused);
                            tvDebug.setVisibility(View.VISIBLE);
                        } else {
                            tvDebug.setVisibility(View.GONE);
                            mVideoView.start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void switchZoomLevel() {
        // _narrowScreen records that 4:3 is in use. From false it switches to 4:3 and becomes
        // true, and from true it goes back to 16:9.
        if (_narrowScreen) {
            mVideoView.setVideoLayout(1, 16F / 9F);
        } else {
            mVideoView.setVideoLayout(1, 4F / 3F);
        }
        _narrowScreen = !_narrowScreen;
    }

    @Override
    protected void setDefaultZoomLevel() {
        mVideoView.setVideoLayout(1, 16F / 9F);
    }

    @Override
    protected void onStreamPrepared() {
        // A prepared stream resets the retry count, so onError's five-retry limit counts from zero
        // again, and it marks the view as back at its default 16:9.
        _retry = 0;
        _narrowScreen = false;
    }

    @Override
    protected void reload() {
        // The view is pointed at "/" in place of the stream, but only when the Vitamio check
        // created a view.
        if (mVideoView != null)
            mVideoView.setVideoPath("/");
    }

    @Override
    protected Runnable getCountdownRunnable() {
        return new Runnable() {

            @Override
            public void run() {
                Log.i(LOGTAG, "Restart playing");
                // Each tick lowers the count and connects once it reaches zero or less; starting
                // from 3, ticks show 2 and 1, and the third tick connects about two seconds after
                // the first.
                if (--_playCountdown <= 0) {
                    tvDebug.setText(R.string.vva_connect);
                    mVideoView.setVideoURI(Uri.parse(_toplayurl));
                } else {
                    // At the tick where the count reaches 9, the overlay is shown and the source
                    // is replaced with "/".
                    if (_playCountdown == 9) {
                        tvDebug.setVisibility(View.VISIBLE);
                        mVideoView.setVideoPath("/");
                    }

                    try {
                        // The surface is painted black; a locking failure is only logged, so the
                        // countdown keeps going.
                        SurfaceHolder sh = mVideoView.getHolder();
                        Canvas c = sh.lockCanvas();
                        if (c != null) {
                            c.drawColor(Color.BLACK);
                            sh.unlockCanvasAndPost(c);
                        }
                    } catch (Exception ex) {
                        Log.i(LOGTAG, "Surface locking failed");
                    }

                    tvDebug.setText(getString(R.string.vva_toplay,
                            _playCountdown));
                    // Removing pending copies first leaves exactly one queued instance, one second
                    // out.
                    getWindow().getDecorView().removeCallbacks(this);
                    getWindow().getDecorView().postDelayed(this, 1000);
                }
            }
        };
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        tvDebug.setText(getString(R.string.vva_buffer) + percent + "% "
                + mVideoView.getVideoWidth() + "x"
                + mVideoView.getVideoHeight());
        // At 95% or more the stream counts as playing: the overlay is hidden once, retries reset,
        // and 16:9 and full volume are restored; below 95% the overlay comes back, so 40 shows it
        // and 97 hides it.
        if (percent >= 95) {
            if (tvDebug.getVisibility() == View.VISIBLE) {
                tvDebug.setVisibility(View.GONE);
                _retry = 0;
                if (mVideoView != null) {
                    mVideoView.setVideoLayout(1,
                            16F / 9F);
                    mVideoView.setVolume(1.0f, 1.0f);
                }
            }
        } else if (tvDebug.getVisibility() == View.GONE) {
            tvDebug.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors are ignored after back is pressed or with no MagicTV. Retries 1 to 5 reload the
        // playlist after a one-second pause, or only blank the surface on the first error during a
        // countdown; the sixth error and each one after show the alert. Returning true marks the
        // error as handled.
        if (!_backpressed && _magicTV != null) {
            if (++_retry > 5) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.vva_fail)
                        .setPositiveButton(android.R.string.ok, null).show();
            } else if (_playCountdown > 0) {
                if (_retry == 1) {
                    SurfaceHolder sh = mVideoView.getHolder();
                    if (sh != null) {
                        Canvas c = sh.lockCanvas();
                        if (c != null) {
                            c.drawColor(Color.BLACK);
                            sh.unlockCanvasAndPost(c);
                        }
                    }
                }
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mVideoView.setVideoURI(Uri.parse(_magicTV.getPlaylist()));
                tvDebug.setVisibility(View.VISIBLE);
                tvDebug.setText(getString(R.string.vva_retry) + " (" + _retry
                        + ")");
            }
        }

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Once the countdown is done, the end of the stream is treated as an error, so it reloads
        // through onError and counts toward the retry limit.
        if (_playCountdown == 0 && !_backpressed && _magicTV != null)
            onError(null, 0, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The progress dialog is dismissed on the first prepare and nulled so later prepares skip
        // it.
        if (_pd != null) {
            _pd.dismiss();
            _pd = null;
        }
        if (mp != null) {
            mp.setVolume(1.0f, 1.0f);
            setDefaultZoomLevel();
        }
    }
}
