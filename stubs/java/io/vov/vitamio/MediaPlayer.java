/*
 * Stand-in for Vitamio's MediaPlayer (no registry serves Vitamio): only the listener interfaces and
 * the member the app calls. It decodes nothing; VideoView drives the callbacks.
 */
package io.vov.vitamio;

public class MediaPlayer {
    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public static final int MEDIA_ERROR_UNKNOWN = 1;

    public void setVolume(float leftVolume, float rightVolume) {
        // Nothing is decoded, so there is no sound to set.
    }
}
