/*
 * Stand-in for ExoPlayer r1's PlayerControl (not served by any registry here): play and pause
 * through the player's play-when-ready flag.
 */
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {
    private final ExoPlayer _player;

    public PlayerControl(ExoPlayer player) {
        _player = player;
    }

    public boolean isPlaying() {
        return _player.getPlayWhenReady();
    }

    public void start() {
        _player.setPlayWhenReady(true);
    }

    public void pause() {
        _player.setPlayWhenReady(false);
    }
}
