/*
 * Tracks whether a touch point from the slider is near this icon, keeps a selected flag alongside
 * the view's selected state, and on release calls its listener if still selected. The slider calls
 * enable on press, updateSelection while dragging and release on lift; icons start disabled.
 */
package com.zenvitec.buzzscreen.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SliderIcon extends ImageView {

    private OnSelectListener selectListener;
    private boolean selected;
    int centerX;
    int centerY;

    public SliderIcon(Context context) {
        super(context);
        initState();
    }

    public SliderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    public SliderIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initState();
    }

    private void initState() {
        setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private boolean isWithinRadius(int x, int y, int touchRadius) {
        // The distance is truncated to int and compared with half the width plus touchRadius, so a
        // 60 px wide icon with touchRadius 40 reacts within 70 px of its center.
        int distance = (int) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));
        return distance < ((getWidth() / 2) + touchRadius);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The center is in the grandparent's coordinates, the slider's, matching the touch points
        // it passes, so the icon must sit directly inside a column that is the slider's direct
        // child.
        centerX = ((View)this.getParent()).getLeft() + getLeft() + (getWidth() / 2);
        centerY = ((View)this.getParent()).getTop() + getTop() + (getHeight() / 2);
    }

    void deselect() {
        setSelected(false);
        selected = false;
    }

    void release() {
        if (selected) {
            if (selectListener != null) {
                selectListener.onSelect();
            }
            deselect();
        }
        setEnabled(false);
    }

    /**
     * Returns true when the point is within the icon or when the icon has just lost its selection.
     */
    boolean updateSelection(int x, int y, int radius) {
        boolean result = true;
        if (isWithinRadius(x, y, radius)) {
            if (!selected) {
                selected = true;
                setSelected(true);
            }
        } else if (selected) {
            selected = false;
            setSelected(false);
        } else {
            result = false;
        }
        invalidate();
        return result;
    }

    void enable() {
        setSelected(false);
        setEnabled(true);
    }

    void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    public interface OnSelectListener {
        void onSelect();
    }

}
