/*
 * Stand-in for ExoPlayer r1's VideoSurfaceView (not served by any registry here): a SurfaceView
 * that keeps the video's width to height ratio and measures itself to fit it.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {
    private float _videoAspectRatio;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public void setVideoWidthHeightRatio(float widthHeightRatio) {
        if (_videoAspectRatio != widthHeightRatio) {
            _videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public float getVideoWidthHeightRatio() {
        return _videoAspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        if (_videoAspectRatio != 0 && height != 0) {
            if (width > height * _videoAspectRatio)
                width = (int) (height * _videoAspectRatio);
            else
                height = (int) (width / _videoAspectRatio);
        }
        setMeasuredDimension(width, height);
    }
}
