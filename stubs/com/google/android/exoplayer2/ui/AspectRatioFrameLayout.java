// Stand-in for ExoPlayer 2's AspectRatioFrameLayout: a plain FrameLayout that keeps the aspect
// ratio it is given; nothing is drawn.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AspectRatioFrameLayout extends FrameLayout {
    /** Marks an int that is a resize mode. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResizeMode {
    }

    private float aspectRatio;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; ExoPlayer's frame resizes to it.
     */
    public void setAspectRatio(float widthHeightRatio) {
        aspectRatio = widthHeightRatio;
    }
}
