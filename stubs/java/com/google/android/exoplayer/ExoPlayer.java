/*
 * Stand-in for ExoPlayer r1 (not served by any registry here): a player that decodes nothing. Its
 * renderers come from a playlist already fetched, so a prepared player is ready at once and plays
 * while it is set to play when ready. Listeners are called on the calling thread.
 */
package com.google.android.exoplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that decodes nothing: prepare goes straight from idle through buffering to ready, and
 * messages reach renderers synchronously, where ExoPlayer hands them to its own playback thread.
 */
public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        /**
         * Both buffer sizes are ignored here, unlike ExoPlayer.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer(rendererCount);
        }
    }

    private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
    private final int _rendererCount;
    private int _state = STATE_IDLE;
    private boolean _playWhenReady;

    private ExoPlayer(int rendererCount) {
        _rendererCount = rendererCount;
    }

    public void addListener(Listener listener) {
        _listeners.add(listener);
    }

    public void prepare(MediaCodecTrackRenderer... renderers) {
        if (_state != STATE_IDLE)
            throw new IllegalStateException("Already prepared or released");
        if (renderers.length != _rendererCount) {
            for (Listener l : _listeners)
                l.onPlayerError(new ExoPlaybackException("Expected " + _rendererCount + " renderers"));
            return;
        }
        setState(STATE_BUFFERING);
        setState(STATE_READY);
    }

    public void sendMessage(MediaCodecTrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public void blockingSendMessage(MediaCodecTrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (_playWhenReady == playWhenReady)
            return;
        _playWhenReady = playWhenReady;
        for (Listener l : _listeners) {
            l.onPlayerStateChanged(_playWhenReady, _state);
            l.onPlayWhenReadyCommitted();
        }
    }

    public boolean getPlayWhenReady() {
        return _playWhenReady;
    }

    public void release() {
        _listeners.clear();
        _playWhenReady = false;
        _state = STATE_IDLE;
    }

    private void setState(int state) {
        _state = state;
        for (Listener l : _listeners)
            l.onPlayerStateChanged(_playWhenReady, _state);
    }
}
