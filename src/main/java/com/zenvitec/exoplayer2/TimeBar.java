/*
 * Extends ExoPlayer's DefaultTimeBar with a switch that turns touch handling off.
 */
package com.zenvitec.exoplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

public class TimeBar extends DefaultTimeBar {
    private boolean touchEnabled = true;

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enable) {
        touchEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event never reaches super and false is returned, so the bar ignores
        // the gesture.
        return touchEnabled && super.onTouchEvent(event);
    }
}
