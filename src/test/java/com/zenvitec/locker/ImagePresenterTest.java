package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePresenterTest {

    @Test
    public void imageLoadsFromTheServerAndItsClickLandsInTheBrowser() {
        SimpleLockerActivity locker = LockScreen.show().get();
        // An image page holds the ImageView as its first child.
        ImageView image = (ImageView) ((ViewGroup) LockScreen.scrollTo(locker, 101)).getChildAt(0);
        // The bitmap arrives asynchronously from the test server, so the test waits for it.
        assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
        assertNotNull(SERVER.lastRequest("img/101.png"));

        LockScreen.slideLeft(locker);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri click = browser.getData();
        // The click goes through the server's click/ address and carries the campaign id as a
        // query parameter.
        assertTrue(click.toString().startsWith(SERVER.getBaseUrl() + "click/"));
        assertEquals("101", click.getQueryParameter("campaign_id"));
    }

    @Test
    public void anImageThatFailsToLoadShowsTheOnEmptyImage() {
        SimpleLockerActivity locker = LockScreen.show().get();
        ImageView image = (ImageView) ((ViewGroup) LockScreen.scrollTo(locker, 401)).getChildAt(0);
        // Campaign 401's image request fails. A non-null drawable after that request can only be
        // the on-empty image.
        assertTrue(waitFor(() -> SERVER.lastRequest("media/401.png") != null && image.getDrawable() != null));
    }
}
