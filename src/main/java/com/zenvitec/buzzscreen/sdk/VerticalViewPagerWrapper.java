package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages move up and down: touches are handed to the pager with x and y swapped,
 * and each page is moved back onto the vertical axis before a caller's transformer runs.
 */
class VerticalViewPagerWrapper extends ViewPager {

    VerticalViewPagerWrapper(Context context) {
        super(context);
        // Installs the vertical-axis wrapper even when no caller ever sets a transformer.
        setPageTransformer(true, null);
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, final PageTransformer transformer) {
        super.setPageTransformer(reverseDrawingOrder, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the horizontal slide and moves the page by the same fraction of its
                // height. Position 1 gives translationX of -width and translationY of +height.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
                if (transformer != null) {
                    transformer.transformPage(page, position);
                }
            }
        });
    }

    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        // Each axis is scaled to the other's length. On 1080x1920, a touch at y=960 becomes x =
        // 960 / 1920 * 1080 = 540.
        event.setLocation(event.getY() / height * width, event.getX() / width * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // Swaps back, because after intercept the same event is still dispatched to the children.
        // Two swaps restore the original coordinates.
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapXY(event));
    }
}
