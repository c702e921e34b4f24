/*
 * Stand-in for Vitamio's VideoView (no registry serves Vitamio): a surface that decodes nothing.
 * Opening an http URI fetches it on a worker thread; an HLS playlist (#EXTM3U) gives onPrepared and
 * buffering 100 %, anything else gives onError. Any other path stops playback.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the listeners, the last URI and a play flag; a worker thread's result is applied on the
 * main thread only if no later URI replaced it.
 */
public class VideoView extends SurfaceView {
    private final Handler _main = new Handler(Looper.getMainLooper());
    private MediaPlayer.OnPreparedListener _onPrepared;
    private MediaPlayer.OnErrorListener _onError;
    private MediaPlayer.OnBufferingUpdateListener _onBuffering;
    private MediaPlayer _player;
    private Uri _uri;
    private boolean _playing;
    private float _aspectRatio;

    public VideoView(Context context) {
        super(context);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        _onPrepared = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        _onError = l;
    }

    /**
     * The listener is dropped, so onCompletion never fires, unlike Vitamio.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        // A live stream never completes here.
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        _onBuffering = l;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public synchronized void setVideoURI(final Uri uri) {
        _uri = uri;
        _player = null;
        _playing = false;
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
            return;
        new Thread() {
            public void run() {
                final boolean playlist = isPlaylist(uri);
                _main.post(new Runnable() {
                    @Override
                    public void run() {
                        opened(uri, playlist);
                    }
                });
            }
        }.start();
    }

    private static boolean isPlaylist(Uri uri) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try (InputStream in = c.getInputStream()) {
                byte[] head = new byte[7];
                int n = 0, r;
                while (n < head.length && (r = in.read(head, n, head.length - n)) > 0)
                    n += r;
                return c.getResponseCode() == 200 && "#EXTM3U".equals(new String(head, 0, n, "UTF-8"));
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void opened(Uri uri, boolean playlist) {
        MediaPlayer mp;
        synchronized (this) {
            if (uri != _uri)
                return; // superseded by a later open
            if (!playlist) {
                _uri = null;
            } else {
                _player = new MediaPlayer();
                _playing = true;
            }
            mp = _player;
        }
        if (mp == null) {
            if (_onError != null)
                _onError.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        if (_onPrepared != null)
            _onPrepared.onPrepared(mp);
        if (_onBuffering != null)
            _onBuffering.onBufferingUpdate(mp, 100);
    }

    public boolean isPlaying() {
        return _playing;
    }

    public void start() {
        if (_player != null)
            _playing = true;
    }

    public void pause() {
        _playing = false;
    }

    /**
     * Only stores the ratio; Vitamio also lays out the view again, which this stub does not.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        _aspectRatio = aspectRatio;
    }

    public float getVideoAspectRatio() {
        return _aspectRatio;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (_player != null)
            _player.setVolume(leftVolume, rightVolume);
    }

    /**
     * Always 0 here, where Vitamio reports the decoded video's width.
     */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }
}
