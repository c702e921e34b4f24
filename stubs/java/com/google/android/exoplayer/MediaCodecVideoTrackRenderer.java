/*
 * Stand-in for ExoPlayer r1 (not served by any registry here): the video renderer, which keeps the
 * surface it is given and draws nothing on it.
 */
package com.google.android.exoplayer;

import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);

        void onDroppedFrames(int count, long elapsed);
    }

    private Surface _surface;

    @Override
    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE)
            _surface = (Surface) message;
    }
}
