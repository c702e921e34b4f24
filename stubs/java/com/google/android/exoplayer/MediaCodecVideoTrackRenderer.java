/*
 * Stand-in for ExoPlayer r1 (not served by any registry here): the video renderer, which draws
 * nothing on the surface it is given.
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

    @Override
    void handleMessage(int messageType, Object message) {
        // Nothing is decoded, so nothing is drawn on a surface set by MSG_SET_SURFACE.
    }
}
