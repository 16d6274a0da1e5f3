package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LandingOverlayActivityTest {

    @Test
    public void overlayImageClickShowsTheLandingPageOverTheLocker() {
        SimpleLockerActivity locker = LockScreen.show().get();
        LockScreen.scrollTo(locker, 401);
        // Campaign 401 opens its landing page in LandingOverlayActivity instead of the browser.
        LockScreen.slideLeft(locker);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = app.getNextStartedActivity();
        assertEquals(LandingOverlayActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith(SERVER.getBaseUrl() + "click/") && url.contains("campaign_id=401"));

        // The overlay is built from the very intent the locker started, so it gets the same url
        // extra.
        LandingOverlayActivity overlay = Robolectric.buildActivity(LandingOverlayActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(overlay.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(overlay.webView).getWebViewClient();
        // The web view does not load market: links. It hands them off as a started activity and
        // reports them handled.
        assertTrue(client.shouldOverrideUrlLoading(overlay.webView, "market://details?id=com.example.ferry"));
        assertEquals("market://details?id=com.example.ferry", app.getNextStartedActivity().getDataString());

        // A load error hides the web view and appends an error text as the root layout's last
        // child.
        client.onReceivedError(overlay.webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
        assertEquals(View.INVISIBLE, overlay.webView.getVisibility());
        TextView error = (TextView) overlay.rootLayout.getChildAt(overlay.rootLayout.getChildCount() - 1);
        assertEquals(LocalString.localize("network_error_close_and_retry"), error.getText().toString());

        // The close button sits over the page's top left.
        overlay.rootLayout.getChildAt(1).performClick();
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void anEmptyUrlFinishesTheOverlay() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandingOverlayActivity.class).putExtra("url", "");
        // An empty url ends the overlay already during create.
        assertTrue(Robolectric.buildActivity(LandingOverlayActivity.class, intent).create().get().isFinishing());
    }
}
