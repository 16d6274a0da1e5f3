package com.example.publisher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.BuzzScreen;
import com.zenvitec.buzzscreen.sdk.Campaign;
import com.zenvitec.buzzscreen.sdk.LockerService;
import com.zenvitec.buzzscreen.sdk.R;
import com.zenvitec.buzzscreen.sdk.SimpleLockerActivity;
import com.zenvitec.buzzscreen.sdk.widget.Slider;
import com.zenvitec.buzzscreen.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app with Robolectric as its host: the system's part (starting the service,
 * the screen going off, building the activity that is started, the user's swipe) is played here,
 * against the API server stand-in. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApp.class)
public class PublisherHost {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port comes from the api.port system property, or is 18931 when that is unset.
        server = new ApiServer("examples/publisher/campaigns.json").start(Integer.getInteger("api.port", 18931));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        say("app created; the SDK is activated: " + BuzzScreen.getInstance().isActivated());
        // This polls until the server has seen a content/config/ request. It throws after about
        // five seconds.
        await(() -> server.lastRequest("content/config/") != null);
        say("device registered (init/ answered)");

        // Robolectric does not start services on its own. The service the SDK asked for is taken
        // from the shadow and built here. startCommand(0, 1) passes no flags and start id 1.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LockerService.class, serviceIntent).create().startCommand(0, 1);
        await(() -> server.lastRequest("allocation/") != null);
        // Lets the allocation reply be handled on the main looper before the screen goes off.
        idle(500);
        say("locker service created; campaigns pulled from allocation/");

        // the publisher hears the points its users earn
        final int[] earned = {-1};
        // A one-element array lets the anonymous listener hand back a result. -1 means no answer
        // yet, and onFail writes 0, so the wait below ends on either outcome.
        BuzzScreen.getInstance().setOnPointListener(new BuzzScreen.OnPointListener() {
            @Override
            public void onSuccess(BuzzScreen.PointType type, int points) {
                earned[0] = points;
            }

            @Override
            public void onFail(BuzzScreen.PointType type) {
                earned[0] = 0;
            }
        });
        // The broadcast reaches its receivers only while the main looper runs, so the looper is
        // idled before the started activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        Intent lockerIntent = shadowOf(app).getNextStartedActivity();
        // setup() takes the activity through create, start and resume, so its views and texts are
        // filled before they are read.
        SimpleLockerActivity locker = Robolectric.buildActivity(SimpleLockerActivity.class, lockerIntent).setup().get();
        say("screen off: " + lockerIntent.getComponent().getShortClassName() + " shows "
                + text(locker, R.id.locker_time) + " " + text(locker, R.id.locker_am_pm) + ", " + text(locker, R.id.locker_date));

        ViewPager pager = locker.findViewById(R.id.bs_pager);
        // getCurrentCampaign is not public, so reflection reads the campaign of the page on
        // screen.
        Method currentCampaign = com.zenvitec.buzzscreen.sdk.BaseLockerActivity.class.getDeclaredMethod("getCurrentCampaign");
        currentCampaign.setAccessible(true);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // false means no scroll animation, so the page is current at once.
            pager.setCurrentItem(i, false);
            idle(50);
            Campaign campaign = (Campaign) currentCampaign.invoke(locker);
            say(String.format("  page %d: %s (landing %d points, unlock %d points; slider shows \"%s\" | \"%s\")", i + 1,
                    campaign.getName(), campaign.getLandingPoints(), campaign.getUnlockPoints(),
                    text(locker, R.id.slider_left_text), text(locker, R.id.slider_right_text)));
        }

        // The swipe below acts on the first page's campaign.
        pager.setCurrentItem(0, false);
        idle(50);
        swipeToUnlock(locker.findViewById(R.id.locker_slider), locker);
        // Waits until either listener method has run.
        await(() -> earned[0] >= 0);
        say("unlocked (the locker finished: " + locker.isFinishing() + "); points earned: " + earned[0]);
    }

    /** The user's swipe: press the pointer, drag it onto the right icon, lift. */
    private static void swipeToUnlock(Slider slider, SimpleLockerActivity locker) throws InterruptedException {
        // Draws the slider once before the touches. The bitmap is at least 1x1 because
        // createBitmap rejects zero sizes.
        slider.draw(new Canvas(Bitmap.createBitmap(Math.max(slider.getWidth(), 1), Math.max(slider.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        float startX = slider.getWidth() / 2f;
        float startY = 1;
        View icon = locker.findViewById(R.id.slider_right_icon);
        View layout = locker.findViewById(R.id.slider_right_layout);
        // The layout's offset is added to the icon's, which gives the icon's centre in the
        // coordinates of the layout's parent.
        float endX = layout.getLeft() + icon.getLeft() + icon.getWidth() / 2f;
        float endY = layout.getTop() + icon.getTop() + icon.getHeight() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, startX, startY);
        touch(slider, MotionEvent.ACTION_MOVE, endX, endY);
        touch(slider, MotionEvent.ACTION_UP, endX, endY);
        idle(50);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // metaState is 0. The event is recycled right after dispatch, so nothing may keep it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(SimpleLockerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    private static void idle(int millis) throws InterruptedException {
        // Runs the main looper every 10 ms while real time passes, so replies from background
        // threads get posted and then handled. millis under 10 runs no rounds.
        for (int i = 0; i < millis / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of about 10 ms each, roughly five seconds. The idle(50) after the
        // loop lets the reached state settle before the final check.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        idle(50);
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("the app did not get there in five seconds");
        }
    }
}
