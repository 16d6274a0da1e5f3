package com.zenvitec.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerPresenterTest {

    @Test
    public void bannerShowsThePublishersViewAndTakesTheClick() {
        // One-element arrays let the anonymous banner write back into the test.
        int[] clicks = {0};
        View[] made = {null};
        BuzzLocker.getInstance().setCustomBannerFactory(placement -> new Banner() {
            @Override
            public View makeView(Context context, String id) {
                made[0] = new View(context);
                made[0].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                made[0].setOnClickListener(v -> clicks[0]++);
                return made[0];
            }

            @Override
            public String getBackgroundColor() {
                return "#336699";
            }

            @Override
            public void onDestroy() {
            }
        });
        SimpleLockerActivity locker = LockScreen.show().get();

        // The custom banner shows as campaign 601's page, with the factory's view as its first
        // child.
        ViewGroup page = (ViewGroup) LockScreen.scrollTo(locker, 601);
        assertSame(made[0], page.getChildAt(0));
        // The page background is the factory's color string, parsed.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) page.getBackground()).getColor());

        // A slide left is delivered as a click on the publisher's view, counted once.
        LockScreen.slideLeft(locker);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void withoutAFactoryTheBannerIsNotShown() {
        LockScreen.show();
        // With no factory, 601 is absent from the display campaigns altogether.
        assertFalse(LockScreen.shows(601));
    }
}
