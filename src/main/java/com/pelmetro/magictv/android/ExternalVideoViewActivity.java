/*
 * Hands the stream to another installed app instead of playing it in this process. After the
 * shared countdown it sends an ACTION_VIEW intent for _toplayurl with the HLS playlist MIME type,
 * and a centred button sends the same kind of intent for _magicTV's playlist. When no app can
 * handle the intent an error dialog is shown. The zoom, reload and stream-prepared hooks are empty
 * because no video is drawn here.
 */
package com.pelmetro.magictv.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Plays the HLS stream in an external player application.
 */
public class ExternalVideoViewActivity extends BaseVideoViewActivity {
    private static final String LOGTAG = ExternalVideoViewActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(LOGTAG, "Using external player");

        // Starts disabled; the click handler reads _magicTV.getPlaylist(), so _magicTV has to be
        // set before the button is pressed.
        Button button1 = new Button(this);
        button1.setId(android.R.id.button1);
        button1.setEnabled(false);
        button1.setText(R.string.vva_x);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(_magicTV.getPlaylist()), "application/vnd.apple.mpegurl");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    new AlertDialog.Builder(ExternalVideoViewActivity.this).setTitle(R.string.error)
                            .setMessage("No external applications can open HLS Video!")
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        // Touches anywhere on the layout go to this activity's touch listener.
        findViewById(R.id.layout).setOnTouchListener(this);
        ((FrameLayout)findViewById(R.id.layout)).addView(button1, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        configureAdView(getWindow().getDecorView());
    }

    @Override
    protected void switchZoomLevel() {
    }

    @Override
    protected void setDefaultZoomLevel() {
    }

    @Override
    protected void onStreamPrepared() {
    }

    @Override
    protected void reload() {
    }

    @Override
    protected Runnable getCountdownRunnable() {
        // Ticks once per second like the in-app player's countdown, but at zero it dismisses the
        // progress dialog and launches the external viewer instead of building a player.
        return new Runnable() {
            @Override
            public void run() {
                Log.i(LOGTAG, "Restart playing");
                if (--_playCountdown <= 0) {
                    tvDebug.setText(R.string.vva_connect);
                    if (_pd != null) {
                        _pd.dismiss();
                        _pd = null;
                    }
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(_toplayurl), "application/vnd.apple.mpegurl");
                        ExternalVideoViewActivity.this.startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        // The alert is posted to tvDebug's queue rather than shown from inside
                        // this run.
                        tvDebug.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ExternalVideoViewActivity.this).setTitle(R.string.error)
                                        .setMessage("No external applications can open HLS Video!")
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        });
                    }
                } else {
                    // At 9 the status text is made visible so the countdown label can be seen.
                    if (_playCountdown == 9)
                        tvDebug.setVisibility(View.VISIBLE);
                    tvDebug.setText(getString(R.string.vva_toplay, _playCountdown));
                    getWindow().getDecorView().removeCallbacks(this);
                    getWindow().getDecorView().postDelayed(this, 1000);
                }
            }
        };
    }
}
