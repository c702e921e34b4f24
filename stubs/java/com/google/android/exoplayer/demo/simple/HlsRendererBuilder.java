/*
 * Stand-in for the ExoPlayer r1 demo's HlsRendererBuilder (not served by any registry here). It
 * fetches the playlist on a worker thread; an HLS playlist (#EXTM3U) gives a video and an audio
 * renderer, anything else the error, both handed to the callback on the player's main handler.
 */
package com.google.android.exoplayer.demo.simple;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.pelmetro.magictv.android.ExoVideoViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HlsRendererBuilder implements ExoVideoViewActivity.RendererBuilder {
    private final ExoVideoViewActivity _playerActivity;
    private final String _userAgent;
    private final String _url;

    public HlsRendererBuilder(ExoVideoViewActivity playerActivity, String userAgent, String url, String contentId) {
        _playerActivity = playerActivity;
        _userAgent = userAgent;
        _url = url;
    }

    @Override
    public void buildRenderers(final ExoVideoViewActivity.RendererBuilderCallback callback) {
        new Thread() {
            public void run() {
                try {
                    fetchPlaylist();
                    _playerActivity.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRenderers(new MediaCodecVideoTrackRenderer(), new MediaCodecAudioTrackRenderer());
                        }
                    });
                } catch (final IOException e) {
                    _playerActivity.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRenderersError(e);
                        }
                    });
                }
            }
        }.start();
    }

    private void fetchPlaylist() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(_url).openConnection();
        c.setRequestProperty("User-Agent", _userAgent);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            if (!"#EXTM3U".equals(in.readLine()))
                throw new IOException("Not an HLS playlist: " + _url);
        } finally {
            c.disconnect();
        }
    }
}
