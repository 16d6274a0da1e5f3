package com.zenvitec.locker;

import static com.example.publisher.TestPublisherApp.SERVER;
import static com.example.publisher.TestPublisherApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.R;
import com.zenvitec.buzzscreen.sdk.LockerService;
import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdPresenterTest {

    /** The publisher's own native ad, as its CustomNativeAdFactory hands it to the locker. */
    static class PublisherAd extends NativeAdBase {
        final String title;
        int impressions;
        int clicks;

        PublisherAd(String title) {
            this.title = title;
        }

        /**
         * Loading succeeds at once with this ad's own title and description, so the ad needs no
         * network.
         */
        @Override public void load(NativeAdAuth auth) { onLoadSuccess(title, getDescription()); }
        @Override public String getTitle() { return title; }
        @Override public String getDescription() { return "Fresh bread every morning"; }
        @Override public String getCallToAction() { return "Order now"; }
        /**
         * The icon and cover are served by the test server, so the test can check that both images
         * were fetched.
         */
        @Override public String getIconUrl() { return SERVER.getBaseUrl() + "img/501-icon.png"; }
        @Override public String getCoverUrl() { return SERVER.getBaseUrl() + "img/501.png"; }
        @Override public int getCoverWidth() { return 1200; }
        @Override public int getCoverHeight() { return 627; }
        @Override public String getCallToActionTextColor() { return "#ffcc00"; }
        @Override public String getBackgroundColor() { return "#202020"; }
        @Override public void impression() { impressions++; }
        @Override public void click() { clicks++; }
        @Override public boolean registerView(ViewGroup adView) { return false; }
        @Override public void unregisterView() { }
        @Override public void onFinish() { }
    }

    @Test
    public void publishersAdShowsItsAssetsCountsItsFirstShowingAndTakesTheClick() {
        PublisherAd ad = new PublisherAd("Corner Bakery");
        // Only the "publisher" placement fills. Every other placement gets null.
        BuzzLocker.getInstance().setNativeAdFactory(placement -> placement.equals("publisher") ? ad : null);
        SimpleLockerActivity locker = LockScreen.show().get();
        // The built-in network's stand-in has no fill.
        assertFalse(LockScreen.shows(502));

        View page = LockScreen.scrollTo(locker, 501);
        List<String> texts = texts(page, new ArrayList<>());
        assertTrue(texts.toString(), texts.containsAll(List.of("Corner Bakery", "Fresh bread every morning", "Order now")));
        // The images load asynchronously, so wait until the server has seen both requests.
        assertTrue(waitFor(() -> SERVER.lastRequest("img/501.png") != null && SERVER.lastRequest("img/501-icon.png") != null));
        assertEquals(1, ad.impressions);
        // Step back one page and return. Showing the page a second time must not count another
        // impression.
        LockScreen.pager(locker).setCurrentItem(LockScreen.pager(locker).getCurrentItem() - 1, false);
        LockScreen.scrollTo(locker, 501);
        assertEquals(1, ad.impressions);

        // Sliding left on the ad's page counts as exactly one click.
        LockScreen.slideLeft(locker);
        assertEquals(1, ad.clicks);
    }

    @Test
    public void adsWithAFilteringWordOrATitleTheUserRemovedAreNotShown() {
        List<PublisherAd> bakeryAds = new ArrayList<>();
        BuzzLocker.getInstance().setNativeAdFactory(placement -> {
            // Every placement now gets an ad. Only the "du" one carries a title meant to be
            // filtered.
            PublisherAd ad = new PublisherAd(placement.equals("du") ? "Big casino night" : "Corner Bakery");
            if (placement.equals("publisher")) {
                // Keep the publisher's ads so the one the service replays can be checked after it
                // loads.
                bakeryAds.add(ad);
            }
            return ad;
        });
        SimpleLockerActivity locker = LockScreen.show().get();
        assertFalse(LockScreen.shows(502));

        LockScreen.scrollTo(locker, 501);
        // Open the locker menu and choose its remove-ad entry, which hides page 501.
        locker.findViewById(R.id.locker_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(clickText(menu.getWindow().getDecorView(), locker.getString(R.string.bs_menu_dialog_remove_ad)));
        assertFalse(LockScreen.shows(501));
        // The system restarts the service, which replays the last allocation: a new ad with the same title.
        Robolectric.buildService(LockerService.class).create();
        // Wait until the replayed ad has loaded, so that the check below tests it and not an empty
        // slot.
        assertTrue(waitFor(() -> bakeryAds.size() == 2 && bakeryAds.get(1).loaded));
        assertFalse(LockScreen.shows(501));
    }

    /**
     * Adds the text of every TextView under view to into, depth first, and returns into. Any other
     * leaf adds nothing.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Clicks the first TextView, depth first, whose text equals text exactly. Returns false if
     * none matches, and otherwise whatever performClick returned.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
