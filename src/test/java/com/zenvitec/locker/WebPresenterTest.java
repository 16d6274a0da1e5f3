package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPresenterTest {

    @Test
    public void htmlLoadsSizedToTheCreativeAndThePagesSetAdAvailableRefreshesThePager() {
        SimpleLockerActivity locker = LockScreen.show().get();
        View page = LockScreen.scrollTo(locker, 103);
        WebView web = findWebView(page);
        // The creative's HTML is loaded as data with a base URL, not from a URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Weekend Shoe Sale"));
        // An interstitial takes at most 60% of the screen's height, at the creative's 360x640 shape.
        int height = (int) (locker.getResources().getDisplayMetrics().heightPixels * 0.6);
        assertEquals(height, web.getLayoutParams().height);
        // For example, a 1920 pixel high screen gives height 1152 and width (int)(1152 / 1.778) =
        // 648.
        assertEquals((int) (height / (640 / 360.0)), web.getLayoutParams().width);

        ((AdAvailabilityBridge) shadowOf(web).getJavascriptInterface("BuzzWebInterface")).setAdAvailable("", "");
        assertTrue(waitFor(() -> page.getParent() == null));
        assertEquals(0, LockScreen.pager(locker).getCurrentItem());
    }

    @Test
    public void withoutAClickUrlTheClickIsSentIntoThePage() {
        SimpleLockerActivity locker = LockScreen.show().get();
        View page = LockScreen.scrollTo(locker, 402);
        WebView web = findWebView(page);
        // A page without a click URL fills the whole page height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        // The page's link at its centre, where a click lands.
        View link = new View(locker);
        link.setClickable(true);
        web.addView(link);
        // A 2x2 view at the WebView's centre, where the slide's click lands.
        link.layout(web.getWidth() / 2 - 1, web.getHeight() / 2 - 1, web.getWidth() / 2 + 1, web.getHeight() / 2 + 1);

        LockScreen.slideLeft(locker);
        // The click reaches the page as a touch that ends with ACTION_UP.
        assertEquals(MotionEvent.ACTION_UP, shadowOf(link).getLastTouchEvent().getAction());
    }

    /**
     * Returns the first WebView found depth first, or null if there is none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = findWebView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }
}
