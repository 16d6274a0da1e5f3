/*
 * Base lock-screen activity that shows campaigns from a BuzzLockerManager in a vertical pager and
 * forwards the activity lifecycle to that manager. Every setContentView overload builds the pager
 * and slips it under the subclass's layout. Pager touch and scroll events then drive optional
 * next/previous indicators and an optional scroll listener. The manager's callbacks feed
 * impressions and clicks back, counting external campaigns against a shared limit. Subclasses
 * render the current campaign and the clock through two abstract hooks, and they call unlock or
 * landing, whose point results go to the BuzzScreen point listener.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.locker.BuzzCampaign;
import com.zenvitec.locker.BuzzLocker;
import com.zenvitec.locker.BuzzLockerManager;
import com.zenvitec.locker.Utils;

import java.util.Calendar;

public abstract class BaseLockerActivity extends FragmentActivity {
    BuzzLockerManager lockerManager;
    BuzzScreen.OnPointListener pointListener;
    BuzzScreen.OnActivationListener activationListener;
    /**
     * Null until a setContentView overload runs initPager.
     */
    private VerticalViewPagerWrapper pager;
    private PagerAdapter pagerAdapter;
    private OnTrackingListener trackingListener;
    private OnScrollListener scrollListener;
    private View nextIndicator;
    private View previousIndicator;
    private ViewPager.PageTransformer pageTransformer;
    private LockerMenu contextMenu;

    /**
     * Last state reported by the pager; handleTouchUp reads it to tell whether the page is still
     * moving after the finger lifts.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Set once initPager has run, so setPageTransformer knows whether a pager exists yet.
     */
    private boolean pagerReady = false;

    /**
     * Started in onResume and stopped in onPause; each tick is forwarded to onTimeUpdated.
     */
    LockerClock clock = new LockerClock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first because beforeSuperOnCreate is called on the manager it creates.
        initLockerManager();

        lockerManager.beforeSuperOnCreate();
        super.onCreate(savedInstanceState);
        lockerManager.afterSuperOnCreate();

        clock.setOnTimeChangeListener(new LockerClock.OnTimeChangeListener() {
            @Override
            public void onTimeChanged(Calendar cal) {
                onTimeUpdated(cal);
            }
        });

        // Read once at creation, so a point listener set on BuzzScreen later is not seen by this
        // activity.
        pointListener = BuzzScreen.getInstance().getPointListener();
        contextMenu = new LockerMenu(this);
        // Deactivation closes the locker; the listener is unregistered again in onDestroy.
        activationListener = new BuzzScreen.OnActivationListener() {
            @Override
            public void onActivated() {}

            @Override
            public void onDeactivated() {
                finish();
            }
        };
        BuzzScreen.getInstance().registerOnActivationListener(activationListener);
    }

    private void initLockerManager() {
        lockerManager = new BuzzLockerManager(this, new BuzzLockerManager.OnManagerListener() {
            @Override
            public void onCampaignListChanged() {
                // The adapter exists only after setContentView, so list changes that arrive
                // earlier are skipped.
                if(pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                    // Jumps back to the first campaign after the list changes, deferred to the
                    // pager's message queue instead of run inline.
                    pager.post(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(0);
                        }
                    });
                }
            }

            @Override
            public void onCurrentCampaignChanged(BuzzCampaign campaign) {
                onCurrentCampaignUpdated((Campaign)campaign);
            }

            @Override
            public void onImpression(BuzzCampaign campaign) {
                Log.i("BaseLockerActivity", String.format("onImpression %s", campaign.getName()));
                Campaign currentCampaign = (Campaign)campaign;

                // External campaigns share one total impression count. When that total reaches the
                // maximum the campaign is removed; with a maximum of 5, the fifth impression gives
                // 5 >= 5 and removes it. The per-ID count is kept but not checked here.
                if(currentCampaign.isExternal()) {
                    BuzzScreen.getInstance().externalCampaignStats.incrementExternalImpression(); //one more impression
                    BuzzScreen.getInstance().externalCampaignStats.incrementCount(currentCampaign.getExternalId());

                    if(BuzzScreen.getInstance().externalCampaignStats.getExternalImpressionCount() >= BuzzScreen.getInstance().externalCampaignStats.getMaxImpressions()) { //over impression limit
                        Log.i("BaseLockerActivity", String.format("External Campaign Impression Limit(%d/%d)",
                                BuzzScreen.getInstance().externalCampaignStats.getExternalImpressionCount(), BuzzScreen.getInstance().externalCampaignStats.getMaxImpressions()));
                        BuzzLocker.getInstance().removeCampaign(currentCampaign.getId()); //remove the campaign from the locker
                    }
                }

                if(trackingListener != null) {
                    trackingListener.onImpression(currentCampaign);
                }
            }

            @Override
            public void onClick(BuzzCampaign campaign) {
                Log.i("BaseLockerActivity", String.format("onClick %s", campaign.getName()));
                Campaign currentCampaign = (Campaign)campaign;

                // Any external campaign is removed from the locker after a single click.
                if(currentCampaign.isExternal()) {
                    BuzzLocker.getInstance().removeCampaign(currentCampaign.getId());
                }

                if(trackingListener != null) {
                    trackingListener.onClick(currentCampaign);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        lockerManager.onActivityStarted();
    }

    /**
     * All three overloads add a new pager after the layout is set, so calling setContentView again
     * builds a fresh pager.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initPager();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initPager();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        initPager();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lockerManager.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clock.start();
        lockerManager.onResume();
    }

    @Override
    protected void onPause() {
        // Reverses the order used in onResume, and any open menu dialogs are closed before the
        // activity pauses.
        lockerManager.onPause();
        clock.stop();
        contextMenu.dismissDialogs();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the listener, which refers to this activity, from the shared BuzzScreen instance.
        lockerManager.onDestroy();
        if(activationListener != null) {
            BuzzScreen.getInstance().unregisterOnActivationListener(activationListener);
        }
        super.onDestroy();
    }

    /**
     * Because super is never called, the default back handling never finishes the activity.
     */
    @Override
    public void onBackPressed() {
        //the back button is disabled on the locker
    }

    private void initPager() {
        pager = new VerticalViewPagerWrapper(this);
        // A fixed ID lets the view hierarchy save and restore the pager's state.
        pager.setId(R.id.bs_pager);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float offset, int offsetPx) {}

            @Override
            public void onPageSelected(int pos) {
                // The page position is handed to the manager as the index of the new current
                // campaign.
                lockerManager.currentCampaignChanged(pos);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Indicators are hidden only once the pager comes to rest, not when the finger
                // lifts.
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    handlePageSettled();
                }

                scrollState = state;
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    handleTouchDown();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    handleTouchUp();
                    break;
                }
                }

                // Returning false leaves the event unconsumed, so the pager still scrolls.
                return false;
            } //onTouch
        });

        // Applies any transformer that was set before the pager existed; true reverses the drawing
        // order.
        pager.setPageTransformer(true, pageTransformer);

        pagerAdapter = lockerManager.getPagerAdapter();
        pager.setAdapter(pagerAdapter);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Index 0 puts the pager beneath the subclass's layout, so that layout's views draw on top
        // of the pages.
        getContentContainer().addView(pager, 0, layoutParams);
        pagerReady = true;
    } //initPager


    private ViewGroup getContentContainer() {
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Each indicator is shown only for a direction that has a page to move to.
     */
    private void handleTouchDown() {
        if(hasPreviousPage()) {
            setPreviousIndicatorVisible(true);
        }

        if(hasNextPage()) {
            setNextIndicatorVisible(true);
        }

        if(scrollListener != null) {
            scrollListener.onTouchDown();
        }
    }

    private void handleTouchUp() {
        // If the pager is still settling when the finger lifts, the indicators stay visible until
        // handlePageSettled hides them.
        boolean autoScrolling = scrollState != ViewPager.SCROLL_STATE_IDLE;
        if(!autoScrolling) {
            setPreviousIndicatorVisible(false);
            setNextIndicatorVisible(false);
        }

        if(scrollListener != null) {
            scrollListener.onTouchUp(autoScrolling);
        }
    }

    private void handlePageSettled() {
        setPreviousIndicatorVisible(false);
        setNextIndicatorVisible(false);

        if(scrollListener != null) {
            scrollListener.onSettled();
        }
    }

    /**
     * Indicators are optional, so both setters do nothing until setPageIndicators supplies views.
     */
    private void setPreviousIndicatorVisible(boolean visible) {
        if(previousIndicator != null) {
            if(visible) {
                previousIndicator.setVisibility(View.VISIBLE);
            } else {
                previousIndicator.setVisibility(View.GONE);
            }
        }
    }

    private void setNextIndicatorVisible(boolean visible) {
        if(nextIndicator != null) {
            if(visible) {
                nextIndicator.setVisibility(View.VISIBLE);
            } else {
                nextIndicator.setVisibility(View.GONE);
            }
        }
    }

    void filterOutCampaign() {
        lockerManager.filterOutCurrentCampaign();
    }

    boolean removeCampaignsByChannel(int channel) {
        return lockerManager.removeCampaignsWithChannel(channel);
    }

    protected abstract void onCurrentCampaignUpdated(Campaign currentCampaign);
    protected abstract void onTimeUpdated(Calendar cal);


    protected void showLockerContextMenu() {
        contextMenu.showMenu();
    }

    /**
     * Both views must be non-null because they are hidden at once. They stay hidden until a touch
     * goes down.
     */
    protected void setPageIndicators(View previousIndicator, View nextIndicator) {
        this.previousIndicator = previousIndicator;
        this.nextIndicator = nextIndicator;
        this.previousIndicator.setVisibility(View.GONE);
        this.nextIndicator.setVisibility(View.GONE);
    }

    protected boolean hasNextPage() {
        return lockerManager.hasNextPage();
    }

    protected boolean hasPreviousPage() {
        return lockerManager.hasPreviousPage();
    }

    protected void enableCampaigns(boolean enable) {
        lockerManager.enableCampaigns(enable);
    }

    /**
     * A device ID of 0 is treated as "profile not loaded". The load is started and not awaited, and
     * its result is ignored.
     */
    private void ensureProfileLoaded() {
        if(BuzzScreen.getInstance().getUserProfile().getDeviceId() == 0) {
            BuzzScreen.getInstance().loadUserProfile(new BuzzScreenApi.ApiCallback() {
                @Override
                public void onComplete() {}
                @Override
                public void onError() {}
            });
        }
    }

    /**
     * Unlocks the screen, reporting the reward to the point listener if one is set.
     */
    protected void unlock() {
        ensureProfileLoaded();

        // With no point listener, unlock runs without a callback and any reward goes unreported.
        if(pointListener != null) {
            lockerManager.unlock(new BuzzLockerManager.OnPointListener() {
                @Override
                public void onReceived(int pointReward) {
                    pointListener.onSuccess(BuzzScreen.PointType.UNLOCK, pointReward);
                }

                @Override
                public void onError() {
                    pointListener.onFail(BuzzScreen.PointType.UNLOCK);
                }
            });
        } else {
            lockerManager.unlock();
        }
    }

    /**
     * withUnlock is ignored. onSuccess fires as soon as lockerManager.landing returns, with no
     * result from that call, and the code 999 is reported only when there is no network.
     */
    @Deprecated
    protected void landing(boolean withUnlock, final LandingResponseListener listener) {
        ensureProfileLoaded();

        if(listener != null) {
            listener.onStart();
        }

        if(Utils.isNetworkConnected(this)) {
            lockerManager.landing(false);
            if(listener != null) {
                listener.onSuccess();
            }
        } else {
            if(listener != null) {
                listener.onFailure(999);
            }
        }
    }

    /**
     * @deprecated
     * use landing() method without parameters
     */
    @Deprecated
    protected void landing(boolean withUnlock) {
        // The flag is dropped and the call forwards to the parameterless landing.
        landing();
    }

    /**
     * Submits a landing event.
     */
    protected void landing() {
        ensureProfileLoaded();

        // Works like unlock: the reward or failure is reported as the LANDING point type only if a
        // point listener exists.
        if(pointListener != null) {
            lockerManager.landing(false, new BuzzLockerManager.OnPointListener() {
                @Override
                public void onReceived(int pointReward) {
                    pointListener.onSuccess(BuzzScreen.PointType.LANDING, pointReward);
                }

                @Override
                public void onError() {
                    pointListener.onFail(BuzzScreen.PointType.LANDING);
                }
            });
        } else {
            lockerManager.landing(false);
        }
    }

    /**
     * The cast assumes the manager holds only Campaign instances, as the manager callbacks above
     * also assume.
     */
    protected Campaign getCurrentCampaign() {
        return (Campaign)lockerManager.getCurrentCampaign();
    }

    protected void setOnTrackingListener(OnTrackingListener listener) {
        trackingListener = listener;
    }

    protected void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Before the pager exists the transformer is only stored for initPager. Afterwards it is
     * applied at once and also stored so a rebuilt pager keeps it.
     */
    protected void setPageTransformer(ViewPager.PageTransformer transformer) {
        if(pagerReady) {
            pager.setPageTransformer(true, transformer);
        }

        pageTransformer = transformer;
    }

    protected interface OnTrackingListener {
        void onImpression(Campaign campaign);
        void onClick(Campaign campaign);
    }

    protected interface OnScrollListener {
        void onTouchDown();
        /**
         * hasAutoScrolling is true when the pager was not idle at the moment the finger lifted.
         */
        void onTouchUp(boolean hasAutoScrolling);
        void onSettled();
    }

    @Deprecated
    protected interface LandingResponseListener {
        void onStart();
        void onSuccess();
        void onFailure(int rescode);
    }
}
