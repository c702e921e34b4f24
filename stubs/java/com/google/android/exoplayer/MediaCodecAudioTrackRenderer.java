/*
 * Stand-in for ExoPlayer r1 (not served by any registry here): the audio renderer, which plays
 * nothing.
 */
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    @Override
    void handleMessage(int messageType, Object message) {
    }
}
