/*
 * Stand-in for ExoPlayer r1 (not served by any registry here): the error a player reports.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
