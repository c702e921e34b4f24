/*
 * Plays the current stream inside the activity with ExoPlayer, drawing video onto a
 * VideoSurfaceView placed beneath the layout's other views. A per-second countdown runnable
 * creates the renderer builder at the tick where the countdown reads 9. When the countdown reaches
 * zero it creates a player and asks the builder for renderers. Each build is tagged with a fresh
 * RendererBuilderCallback, and only the callback currently held is accepted, so results from
 * builds superseded by reload, a new stream or destruction are dropped. Playback starts once both
 * the video renderer and a valid surface exist, whichever arrives last, and player errors rebuild
 * the player up to five times before a failure dialog is shown.
 */
package com.pelmetro.magictv.android;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.demo.DemoUtil;
import com.google.android.exoplayer.demo.simple.HlsRendererBuilder;
import com.google.android.exoplayer.util.PlayerControl;

public class ExoVideoViewActivity extends BaseVideoViewActivity implements SurfaceHolder.Callback, ExoPlayer.Listener,
        MediaCodecVideoTrackRenderer.EventListener {
    /**
     * Builds the renderers used for playback.
     */
    public interface RendererBuilder {
        /**
         * Builds renderers for playback.
         *
         * @param callback The callback to invoke with the constructed renderers.
         */
        void buildRenderers(RendererBuilderCallback callback);
    }

    /**
     * Number of renderer slots each player is created with, matching the video and audio renderer
     * passed to prepare.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    private static final String TAG = "PlayerActivity";

    private static final String LOGTAG = ExoVideoViewActivity.class.getSimpleName();

    /**
     * Count of consecutive errors; the sixth shows the failure dialog, and it is reset by a new
     * stream or by reaching the ready state while the status text is visible.
     */
    private int _retry;

    /**
     * When true the zoom ratio leaves out the 4:3 widening factor; flipped by switchZoomLevel and
     * cleared for each new stream.
     */
    private boolean _narrowScreen;

    /**
     * Token for the renderer build in flight; only results delivered through this exact instance
     * are used, and setting it to null discards any pending build.
     */
    private RendererBuilderCallback callback;
    /**
     * Created from _toplayurl by the countdown and cleared by onStreamPrepared; reload and error
     * retries reuse it.
     */
    private RendererBuilder builder;
    /**
     * Set only when renderers arrive; while it is null, maybeStartPlayback waits and
     * surfaceDestroyed sends nothing to the player.
     */
    private MediaCodecVideoTrackRenderer videoRenderer;

    private ExoPlayer player;
    private PlayerControl playerControl;

    private VideoSurfaceView surfaceView;
    private Handler mainHandler;

    private boolean autoPlay = true;

    /**
     * Last video width and the height derived from it in onVideoSizeChanged; both stay 0 until the
     * first size report.
     */
    int width, height;

    /**
     * Hides the system bars in immersive mode and inserts the video surface at child index 0, so
     * it is drawn behind the other views of the layout. It then wires up touch handling, the
     * surface lifecycle callbacks and the pause toggle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOGTAG, "Using ExoPlayer");
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        mainHandler = new Handler(getMainLooper());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        surfaceView = new VideoSurfaceView(this);
        ((FrameLayout) findViewById(R.id.layout)).addView(surfaceView, 0, lp);
        surfaceView.requestFocus();
        surfaceView.setClickable(true);

        surfaceView.setOnTouchListener(this);

        // SurfaceView stuff
        surfaceView.getHolder().addCallback(this);

        DemoUtil.setDefaultCookieManager();
        configureAdView(surfaceView);

        // Toggles pause and shows a paused label; playerControl is null until a player exists, and
        // the catch absorbs the resulting exception.
        findViewById(R.id.pauseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (playerControl.isPlaying()) {
                        playerControl.pause();
                        tvDebug.setText(R.string.vva_paused);
                        tvDebug.setVisibility(View.VISIBLE);
                    } else {
                        tvDebug.setVisibility(View.GONE);
                        playerControl.start();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Resumes playback only when a player and its control exist, that is after the countdown, a
     * reload or a retry has built one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            if (playerControl != null) {
                playerControl.start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            if (playerControl != null) {
                playerControl.pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the token makes any renderer build still running be ignored when it completes.
        callback = null;
        if (player != null) {
            player.release();
            player = null;
            videoRenderer = null;
        }
    }

    @Override
    protected void switchZoomLevel() {
        // Flips the zoom mode and recomputes the ratio from the stored size; with height 0 (no
        // size reported yet) the ratio falls back to 1. For width 1280 the stored height is 1024,
        // giving 4/3 × 1.25 ≈ 1.667 normally and 1.25 when narrow.
        _narrowScreen = !_narrowScreen;
        float ar = 1;
        if (height != 0)
            ar = (_narrowScreen ? 1.0f : 1.3333334f) * width / height;
        surfaceView.setVideoWidthHeightRatio(ar);
    }

    @Override
    protected void setDefaultZoomLevel() {
    }

    @Override
    protected void onStreamPrepared() {
        // Resets per-stream state. builder is cleared so the countdown creates a fresh one from
        // the current _toplayurl. The old player is released so nothing keeps playing the previous
        // stream, and a build still pending for it is dropped.
        _retry = 0;
        _narrowScreen = false;
        builder = null;
        autoPlay = true;
        callback = null;
        if (player != null) {
            player.release();
            player = null;
            videoRenderer = null;
        }
    }

    @Override
    protected void reload() {
        // Nothing to reload until a stream has been prepared and its builder made.
        if (builder == null)
            return;
        // The old player is released before a new one with a new token is made, so a build for the
        // previous player can no longer deliver renderers.
        if (player != null)
            player.release();
        videoRenderer = null;

        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
        player.addListener(this);
        playerControl = new PlayerControl(player);

        callback = new RendererBuilderCallback();
        builder.buildRenderers(callback);
    }

    /**
     * Each run decrements _playCountdown and reposts itself one second later; removeCallbacks
     * first keeps at most one pending copy on the decor view.
     */
    @Override
    protected Runnable getCountdownRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                Log.i(LOGTAG, "Restart playing");
                // On reaching zero a fresh player is created and renderers are requested from the
                // builder, which was set at the tick where the countdown read 9.
                if (--_playCountdown <= 0) {
                    tvDebug.setText(R.string.vva_connect);
                    player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
                    player.addListener(ExoVideoViewActivity.this);
                    playerControl = new PlayerControl(player);
                    callback = new RendererBuilderCallback();
                    builder.buildRenderers(callback);
                } else {
                    // The tick at 9 prepares for the coming build: it makes the builder if a new
                    // stream cleared it and releases any player still running.
                    if (_playCountdown == 9) {
                        if (builder == null)
                            builder = ExoVideoViewActivity.this.getRendererBuilder();
                        tvDebug.setVisibility(View.VISIBLE);
                        if (player != null) {
                            player.release();
                            player = null;
                            videoRenderer = null;
                        }
                    }
                    tvDebug.setText(getString(R.string.vva_toplay, _playCountdown));
                    getWindow().getDecorView().removeCallbacks(this);
                    getWindow().getDecorView().postDelayed(this, 1000);
                }
            }
        };
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    // Internal methods

    private RendererBuilder getRendererBuilder() {
        // Builds an HLS renderer builder for the current _toplayurl, so it has to be called after
        // that URL is set for the stream.
        String userAgent = DemoUtil.getUserAgent(this);
        return new HlsRendererBuilder(this, userAgent, _toplayurl, "MagicTV");
    }

    /**
     * Receives renderers from a build; a callback other than the current one belongs to a
     * superseded build and is ignored. Clearing the token then makes a duplicate delivery a no-op.
     */
    private void onRenderers(RendererBuilderCallback callback, MediaCodecVideoTrackRenderer videoRenderer,
            MediaCodecAudioTrackRenderer audioRenderer) {
        if (this.callback != callback) {
            return;
        }

        this.callback = null;
        this.videoRenderer = videoRenderer;
        player.prepare(videoRenderer, audioRenderer);
        maybeStartPlayback();
    }

    /**
     * Called both when renderers arrive and when the surface is created; playback starts on
     * whichever call finds both present, attaching the surface to the video renderer and
     * dismissing the progress dialog.
     */
    private void maybeStartPlayback() {
        Surface surface = surfaceView.getHolder().getSurface();
        if (videoRenderer == null || surface == null || !surface.isValid()) {
            // We're not ready yet.
            return;
        }
        if (_pd != null) {
            _pd.dismiss();
            _pd = null;
        }
        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        player.setPlayWhenReady(true);
    }

    /**
     * Build failures go through the same token check before joining the normal retry path.
     */
    private void onRenderersError(RendererBuilderCallback callback, Exception e) {
        if (this.callback != callback) {
            return;
        }
        this.callback = null;
        onError(e);
    }

    /**
     * Ignored once back has been pressed or when no _magicTV exists. Otherwise errors are counted
     * and the sixth shows the failure dialog. While the countdown still runs, only the first error
     * paints the surface black, since the countdown builds a player itself. After the countdown
     * the player is rebuilt one second later and the status text shows the count, so the third
     * error shows the retry label with (3).
     */
    private void onError(Exception e) {
        if (_backpressed || _magicTV == null)
            return;

        if (++_retry > 5) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(android.R.string.dialog_alert_title).setMessage(R.string.vva_fail)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else if (_playCountdown > 0) {
            if (_retry == 1) {
                SurfaceHolder sh = surfaceView.getHolder();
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
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (player != null)
                player.release();
            videoRenderer = null;
            if (builder != null) {
                player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
                player.addListener(this);
                playerControl = new PlayerControl(player);
                callback = new RendererBuilderCallback();
                builder.buildRenderers(callback);
                tvDebug.setVisibility(View.VISIBLE);
                tvDebug.setText(getString(R.string.vva_retry) + " (" + _retry + ")");
            }
        }
    }

    // ExoPlayer.Listener implementation

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Uses tvDebug's visibility as the status flag: the ready state hides it and resets the
        // error count, and buffering shows it again.
        if (playbackState == ExoPlayer.STATE_READY && tvDebug.getVisibility() == View.VISIBLE) {
            tvDebug.setVisibility(View.GONE);
            _retry = 0;
        } else if (playbackState == ExoPlayer.STATE_BUFFERING && tvDebug.getVisibility() == View.GONE) {
            tvDebug.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        onError(e);
    }

    // MediaCodecVideoTrackRenderer.EventListener

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        android.util.Log.i(TAG, "w=" + width + " h=" + height + " pixelWidthHeightRatio=" + pixelWidthHeightRatio);
        this.width = width;
        // The reported height is ignored; it is derived from the width at 5:4.
        this.height = (int)((width * 4.0f) / 5.0f);
        // Because height is always 4/5 of width, the ratio is the same for every size: 4/3 × 5/4 ≈
        // 1.667, or 1.25 when narrow. A width of 1 gives height 0 and the fallback ratio 1.
        float ar = 1;
        if (this.height != 0)
            ar = (_narrowScreen ? 1.0f : 1.3333334f) * width / this.height;
        surfaceView.setVideoWidthHeightRatio(ar);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // Do nothing.
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        android.util.Log.d(TAG, "Dropped frames: " + count);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Do nothing.
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        // Do nothing.
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        maybeStartPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocking until the renderer drops the surface makes it stop drawing before the surface
        // is torn down.
        if (videoRenderer != null) {
            player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
    }

    /**
     * Identity token for one renderer build; the builder reports through it, and the activity
     * compares it with the current callback to accept or drop the result.
     */
    public final class RendererBuilderCallback {

        public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, MediaCodecAudioTrackRenderer audioRenderer) {
            ExoVideoViewActivity.this.onRenderers(this, videoRenderer, audioRenderer);
        }

        public void onRenderersError(Exception e) {
            ExoVideoViewActivity.this.onRenderersError(this, e);
        }

    }
}
