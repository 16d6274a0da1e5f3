/*
 * Runs a lock-screen activity that pages through campaigns taken from the shared campaign pool.
 * When the pool yields none, it shows a single pool-created fallback campaign instead. It tracks
 * the current page, records each campaign's impression once per loaded list, and turns unlock and
 * landing actions into pool calls, keyguard dismissal and finishing the activity. The host
 * activity must call beforeSuperOnCreate, afterSuperOnCreate and then the lifecycle hooks. A timer
 * and broadcasts ask for reloads through scheduleUpdate, which defers them while the locker is
 * shown. The pager adapter reads the same campaigns list and keeps the instantiated pages by
 * position.
 */
package com.zenvitec.locker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BuzzLockerManager {

    public static final String ACTION_UPDATE_LOCK_SCREEN = "com.zenvitec.locker.action.ACTION_UPDATE_LOCK_SCREEN";
    public static final String ACTION_UPDATE_CAMPAIGN_POINTS = "com.zenvitec.locker.action.ACTION_UPDATE_CAMPAIGN_POINTS";

    private static final String logTag = BuzzLockerManager.class.getName();
    /**
     * Assigned only in setCurrentCampaign, so it stays null until the first updateCampaigns, which
     * onActivityStarted triggers while the list is empty.
     */
    private BuzzCampaign currentCampaign;
    /**
     * Index into campaigns of the page being shown; hasNextPage, hasPreviousPage and
     * removeCurrentCampaign all rely on it.
     */
    private int currentPosition;

    private OnTimeTrigger timeTrigger;

    private OnManagerListener listener;

    private BroadcastReceiver lockScreenReceiver;
    private BroadcastReceiver campaignReceiver;
    private Activity activity;

    /**
     * After any updateCampaigns or updatePagerAfterRemove the list holds at least one entry,
     * because an empty result gets the fallback campaign added.
     */
    private ArrayList<BuzzCampaign> campaigns = new ArrayList<BuzzCampaign>();
    /**
     * True while the list holds only the fallback campaign; impressions are then not recorded,
     * landing becomes unlock and the landing URL is empty.
     */
    private boolean usingFallbackCampaign = false;

    /**
     * shown is true from onResume to onPause, needsUpdate holds a deferred reload, and finishing
     * is set by finishLocker so that onPause does not reload a closing locker.
     */
    private boolean shown = false;
    private boolean needsUpdate = false;
    private boolean finishing = false;

    /**
     * Snapshot of the current campaign's points taken at selection or refresh; onResume compares
     * it with the live values to detect a change.
     */
    private int landingPoints = 0;
    private int unlockPoints = 0;

    /**
     * When false, updateCampaigns skips the pool entirely, so only the fallback campaign is shown.
     */
    private boolean campaignsEnabled = true;

    private LockerPagerAdapter pagerAdapter;
    private OnImpressionListener impressionListener;

    /**
     * Ids that already had onImpression in the current list; cleared by each updateCampaigns, so a
     * campaign counts once per load, and sent to the pool by saveRecentImpressions.
     */
    private Set<Integer> impressionIds = new HashSet<Integer>();

    /**
     * Set when onPause runs a deferred reload, so the need_update extra of the very next
     * onNewIntent is ignored once, since the list is already fresh.
     */
    boolean skipNextUpdate = false;

    /**
     * The trigger starts at once; its callback reloads only after a first list exists, because
     * before that onActivityStarted does the initial load. onDestroy stops it.
     */
    public BuzzLockerManager(Activity activity, OnManagerListener listener) {
        this.activity = activity;
        this.listener = listener;

        timeTrigger = new OnTimeTrigger(new OnTimeTrigger.OnTimeTriggerListener() {
            @Override
            public void onTrigger() {
                Logger.debug(logTag, "update campaigns on Time");
                if (!campaigns.isEmpty()) {
                    scheduleUpdate();
                }
            }
        });
        timeTrigger.start();
    }

    /**
     * Must run before super.onCreate because a window feature has to be requested before any
     * content view is set; the flags show the window over the keyguard and dismiss it.
     */
    public void beforeSuperOnCreate() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Registers two receivers, one through the activity context for lock-screen updates and one
     * through LocalBroadcastManager for point and pool changes; onDestroy unregisters each that
     * was created.
     */
    public void afterSuperOnCreate() {
        lockScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(logTag, "onReceive " + intent.getAction());
                if (intent.getAction().equals(ACTION_UPDATE_LOCK_SCREEN)) {
                    scheduleUpdate();
                }
            }
        };

        activity.registerReceiver(lockScreenReceiver, new IntentFilter(ACTION_UPDATE_LOCK_SCREEN));

        campaignReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts arriving while the activity is finishing are dropped.
                if (!activity.isFinishing()) {
                    if (intent.getAction().equals(ACTION_UPDATE_CAMPAIGN_POINTS)) {
                        // Only a points change for the current campaign matters; the -1 default
                        // means an intent without campaign_id matches no campaign unless one has
                        // id -1.
                        if (intent.getIntExtra("campaign_id", -1) == getCurrentCampaign().getId()) {
                            refreshPoints();
                        }
                    } else if (intent.getAction().equals("com.zenvitec.locker.action.ACTION_CAMPAIGN_POOL_CHANGED")) {
                        // While the fallback is showing, any campaign appearing in the pool is
                        // enough to reload.
                        if (usingFallbackCampaign) {
                            if (BuzzLocker.getInstance().getCampaignPool().getCampaignCount() > 0){
                                updateCampaigns();
                            }
                        } else {
                            // Otherwise it reloads only if an updated id belongs to an
                            // instantiated page; for example, updated ids [7, 9] with pages
                            // holding 3 and 9 reload, while [7] alone does not.
                            ArrayList<Integer> updated = intent.getIntegerArrayListExtra("updated_campaign_ids");
                            if (updated != null && !updated.isEmpty()) {
                                Set<Integer> updatedIds = new HashSet<>(updated);
                                Logger.debug(logTag, "updated : "+updatedIds.toString());
                                boolean needsUpdateCampaigns = false;
                                SparseArray<BuzzCampaign> all = getPagerAdapter().getCampaigns();
                                for (int i = 0; i < all.size(); i++) {
                                    if (updatedIds.contains(all.valueAt(i).getId())) {
                                        needsUpdateCampaigns = true;
                                        break;
                                    }
                                }
                                if (needsUpdateCampaigns) {
                                    updateCampaigns();
                                }
                            }
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvitec.locker.action.ACTION_CAMPAIGN_POOL_CHANGED");
        intentFilter.addAction(ACTION_UPDATE_CAMPAIGN_POINTS);
        LocalBroadcastManager.getInstance(activity).registerReceiver(campaignReceiver, intentFilter);
    }

    /**
     * Only the first start loads; later starts keep the list and rely on scheduled updates.
     */
    public void onActivityStarted() {
        if (campaigns.isEmpty()) {
            updateCampaigns();
        }
    }

    public void onNewIntent(Intent intent) {
        // A single flag decides whether an update is needed. If the locker is not visible it
        // updates at once; otherwise the update waits in needsUpdate for onPause, and a later
        // intent without the extra leaves it waiting.
        needsUpdate = needsUpdate || (intent.getBooleanExtra("need_update", false) && !skipNextUpdate);

        if (needsUpdate && !shown) {
            needsUpdate = false;
            updateCampaigns();
        }
        skipNextUpdate = false;
    }

    /**
     * With the screen on, it resumes page views and records an impression. At position 0 it tells
     * the pool the first page is displayed, and it notifies the listener if points moved since the
     * snapshot. shown is set even with the screen off, then the hourly reset and base-point checks
     * run.
     */
    public void onResume() {
        if (Utils.isScreenOn(activity)) {
            Logger.debug(logTag, "onScreenOn");
            resumeCampaignViews();
            recordImpression();
            if (currentPosition == 0) {
                BuzzLocker.getInstance().getCampaignPool().onDisplayFirst(currentCampaign);
            }
            if (landingPoints != currentCampaign.getLandingPoints() ||
                    unlockPoints != currentCampaign.getUnlockPoints()) {
                listener.onCurrentCampaignChanged(currentCampaign);
            }
        }
        shown = true;
        // onHourPassed resets the pool's hourly state and refreshes the points shown.
        if (BuzzLocker.getInstance().hasHourChanged()) {
            Logger.debug(logTag, "an hour passed");
            onHourPassed();
        }

        updateBasePoints();
    }

    /**
     * Calls onScreenOn on every instantiated page.
     */
    void resumeCampaignViews() {
        SparseArray<BuzzCampaign> c = getPagerAdapter().getCampaigns();
        for (int i = 0; i < c.size(); i++) {
            c.valueAt(i).getPresenter().onScreenOn();
        }
    }

    /**
     * Only pages the adapter has instantiated are torn down; called before a reload replaces the
     * list and when the activity is destroyed.
     */
    void destroyCampaignViews() {
        SparseArray<BuzzCampaign> c = getPagerAdapter().getCampaigns();
        for (int i = 0; i < c.size(); i++) {
            c.valueAt(i).getPresenter().destroyItemView();
        }
    }

    /**
     * A deferred reload runs here only when the screen is off and the locker is not finishing, so
     * the list is never swapped under a user who is still looking at it.
     */
    public void onPause() {
        shown = false;
        currentCampaign.getPresenter().onPause();
        if (needsUpdate && !finishing && !Utils.isScreenOn(activity)) {
            needsUpdate = false;
            skipNextUpdate = true;
            updateCampaigns();
        }
    }

    public void onDestroy() {
        timeTrigger.stop();
        // The null checks cover a destroy that happens before afterSuperOnCreate created the
        // receivers.
        if (lockScreenReceiver != null) {
            activity.unregisterReceiver(lockScreenReceiver);
        }
        if (campaignReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(campaignReceiver);
        }
        destroyCampaignViews();
    }

    /**
     * Nothing is recorded for the fallback. onShow and onDupImpression fire on every showing,
     * while onImpression, pool tracking and listener.onImpression fire only the first time an id
     * is shown in the current list.
     */
    private void recordImpression() {
        if (!usingFallbackCampaign) {
            currentCampaign.getPresenter().onShow(activity);
            if (impressionListener != null) {
                impressionListener.onDupImpression(currentCampaign);
            }
            if (impressionIds.contains(currentCampaign.getId())) {
                Logger.debug(logTag, String.format("duplicated impression : %d", currentCampaign.getId()));
            } else {
                currentCampaign.getPresenter().onImpression();
                Logger.info(logTag, String.format("onImpression %s", currentCampaign.toString()));
                impressionIds.add(currentCampaign.getId());
                BuzzLocker.getInstance().getCampaignPool().trackImpression(currentCampaign);
                listener.onImpression(currentCampaign);
            }
        }
    }

    /**
     * Returns false when there is no current campaign or its presenter is not filterable; in that
     * case nothing after sendImpressionTracking runs. Landing points are reported to the callback
     * before the server confirms them. With no network the callback gets onError, but the click
     * still proceeds.
     */
    private boolean handleClick(boolean closeLocker, OnPointListener listener) {
        if (currentCampaign != null) {
            BuzzLocker.getInstance().getCampaignPool().sendImpressionTracking(currentCampaign);
            if (currentCampaign.getPresenter().isFilterable()) {
                currentCampaign.getPresenter().onClick(activity, currentCampaign);

                // Only a positive amount leads to recording the impression and calling back; zero
                // skips both.
                int landingPoints = currentCampaign.getLandingPointsWithoutActionPoints();
                if (landingPoints > 0) {
                    if (Utils.isNetworkConnected(activity)) {
                        BuzzLocker.getInstance().getCampaignPool().recordImpression(currentCampaign.getId());
                        if (listener != null) {
                            listener.onReceived(landingPoints);
                        }
                    } else {
                        Logger.debug(logTag, "[landing] network is not connected.");
                        if (listener != null) {
                            listener.onError();
                        }
                    }
                }
                // The click notification, keyguard dismissal and optional finish happen whether or
                // not the network was available.
                this.listener.onClick(currentCampaign);
                Utils.dismissKeyguard(activity);
                if (closeLocker) {
                    finishLocker();
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string for the fallback or a blank click URL. Otherwise it tracks the
     * impression, builds the URL through the direct-click interface from landing points and base
     * reward, and records the id when landing points are positive. Unlike handleClick, it neither
     * dismisses the keyguard nor finishes.
     */
    public String getLandingUrlAfterTracking() {
        String result = "";
        if (!usingFallbackCampaign) {
            String clickUrl = currentCampaign.getClickUrl().trim();
            if (clickUrl.isEmpty()) {
                Logger.warn(logTag, "empty click url");
            } else {
                BuzzLocker.getInstance().getCampaignPool().sendImpressionTracking(currentCampaign);

                int landingPoints = currentCampaign.getLandingPointsWithoutActionPoints();
                int baseReward = currentCampaign.getCalculatedBaseReward();

                result = BuzzLocker.getInstance().getDirectClickInterface().getClickUrl(clickUrl, currentCampaign, landingPoints, baseReward);

                if (landingPoints > 0) {
                    BuzzLocker.getInstance().getCampaignPool().recordImpression(currentCampaign.getId());
                }
                this.listener.onClick(currentCampaign);
            }
        }
        return result;
    }

    /**
     * Takes effect only at the next updateCampaigns; the pages already loaded stay.
     */
    public void enableCampaigns(boolean enabled) {
        campaignsEnabled = enabled;
    }

    /**
     * A stored time of 0 or less skips the check. For example, with last init 1000 and period
     * 3600, a timestamp of 4601 resets impressions and 4600 does not. Points are refreshed only if
     * the pool had impressions before the reset.
     */
    private void updateBasePoints() {
        int lastBaseInitTime = PoolPreferences.getLastBaseInitTime();
        Logger.debug(logTag, String.format("[updateBasePoints] lastBaseInitTime : %d, %d %d", Utils.getCurrentTimestamp(), lastBaseInitTime, PoolPreferences.getBaseInitPeriod()));
        if (lastBaseInitTime > 0 && (Utils.getCurrentTimestamp() > (lastBaseInitTime + PoolPreferences.getBaseInitPeriod()))) {
            Logger.debug(logTag, "[updateBasePoints] update");
            // hasImpressions is read before resetImpressions, which may change its answer.
            boolean updatePoints = BuzzLocker.getInstance().getCampaignPool().hasImpressions();
            BuzzLocker.getInstance().getCampaignPool().resetImpressions();
            if (updatePoints) {
                refreshPoints();
            }
        }
    }

    /**
     * The points snapshot and listener call happen on every selection, but an impression is
     * recorded only when the campaign differs by equals and the screen is on, so reselecting the
     * same campaign does not count twice.
     */
    private void setCurrentCampaign(BuzzCampaign value) {
        boolean diffCampaign = currentCampaign == null || !currentCampaign.equals(value);
        currentCampaign = value;

        landingPoints = currentCampaign.getLandingPoints();
        unlockPoints = currentCampaign.getUnlockPoints();
        listener.onCurrentCampaignChanged(currentCampaign);

        if (diffCampaign && Utils.isScreenOn(activity)) {
            recordImpression();
        }
    }

    /**
     * Re-reads the current campaign's points and notifies the listener without recording an
     * impression.
     */
    private void refreshPoints() {
        landingPoints = currentCampaign.getLandingPoints();
        unlockPoints = currentCampaign.getUnlockPoints();
        listener.onCurrentCampaignChanged(currentCampaign);
    }

    /**
     * Page views are destroyed first because they belong to the old list. With campaigns disabled
     * the cleared list stays empty and gets the fallback. Impression ids are cleared so each
     * campaign of the new list can count again, and the page returns to 0.
     */
    private void updateCampaigns() {
        Logger.debug(logTag, "updateCampaigns");
        destroyCampaignViews();
        campaigns.clear();

        if (campaignsEnabled) {
            campaigns = BuzzLocker.getInstance().getCampaignPool().getDisplayCampaigns();
        }
        if (campaigns.size() == 0) {
            campaigns.add(BuzzLocker.getInstance().getCampaignPool().createCampaign(activity));
            usingFallbackCampaign = true;
            Logger.warn(logTag, "campaign pool is empty");
        } else {
            usingFallbackCampaign = false;
        }
        impressionIds.clear();
        currentCampaignChanged(0);
        // Called after the new current campaign is set, so observers rebuilding pages see a
        // consistent state.
        listener.onCampaignListChanged();
    }

    /**
     * The previous presenter is stopped only if its campaign is still in the list and differs from
     * the new one; after a reload the old campaign is usually absent and gets no onStop. The
     * position must lie in 0..size-1, or the list lookup throws.
     */
    public void currentCampaignChanged(int currentPosition) {
        BuzzCampaign currentCampaign = getCurrentCampaign();
        if (currentCampaign != null && campaigns.contains(currentCampaign) && !currentCampaign.equals(campaigns.get(currentPosition))) {
            currentCampaign.getPresenter().onStop();
        }
        // Selecting before storing the position means recordImpression inside setCurrentCampaign
        // already sees the new campaign.
        setCurrentCampaign(campaigns.get(currentPosition));
        this.currentPosition = currentPosition;
    }

    public int getCurrentCampaignPosition() {
        return currentPosition;
    }

    public int getSize() {
        return campaigns.size();
    }

    public BuzzCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    /**
     * finishing is set before finish so that the onPause caused by finishing does not start a
     * reload; recent impressions are then handed to the pool.
     */
    private void finishLocker() {
        finishing = true;
        if (!activity.isFinishing())
            activity.finish();
        saveRecentImpressions();
        Logger.debug(logTag, "onDestroy locker");
    }

    /**
     * For example, with 3 campaigns positions 0 and 1 have a next page and position 2 does not.
     */
    public boolean hasNextPage() {
        return currentPosition < campaigns.size() - 1;
    }

    public boolean hasPreviousPage() {
        return currentPosition > 0;
    }

    public void unlock() {
        unlock(null);
    }

    /**
     * Sends a click for the current campaign to the pool with the given callback, then dismisses
     * the keyguard and finishes the locker.
     */
    public void unlock(OnPointListener listener) {
        Logger.info(logTag, "unlock");
        BuzzLocker.getInstance().getCampaignPool().sendClick(currentCampaign, false, listener);
        Utils.dismissKeyguard(activity);
        finishLocker();
    }

    public boolean landing(boolean closeLocker) {
        return landing(closeLocker, null);
    }

    /**
     * For the fallback this becomes an unlock and always returns true; otherwise the result is
     * that of handleClick.
     */
    public boolean landing(boolean closeLocker, OnPointListener listener) {
        Logger.info(logTag, "landing");
        if (usingFallbackCampaign) {
            unlock(listener);
            return true;
        }
        return handleClick(closeLocker, listener);
    }

    public boolean landing() {
        return landing(null);
    }

    /**
     * Closes the locker only when the current campaign is an ad.
     */
    public boolean landing(OnPointListener listener) {
        return landing(currentCampaign.isAd(), listener);
    }

    /**
     * Created lazily on first use, so the receiver, the view helpers and the host all share one
     * adapter.
     */
    public LockerPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new LockerPagerAdapter();
        }
        return pagerAdapter;
    }

    public void setImpressionListener(OnImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    public boolean isShowing() {
        return shown;
    }

    /**
     * Forgetting the shown ids pays their points again, so the current campaign's are refreshed.
     */
    private void onHourPassed() {
        BuzzLocker.getInstance().getCampaignPool().initHourly();
        refreshPoints();
    }

    /**
     * While shown, the reload waits in needsUpdate for onPause with the screen off or for a later
     * onNewIntent; otherwise it runs at once.
     */
    private void scheduleUpdate() {
        if (shown) {
            needsUpdate = true;
        } else {
            updateCampaigns();
        }
    }

    private void saveRecentImpressions() {
        Map<String, String> data = new HashMap<>();
        if (!impressionIds.isEmpty()) {
            // With no impressions the pool still gets a pull, with an empty map.
            data.put("recent_impressions", TextUtils.join(",", impressionIds));
        }
        BuzzLocker.getInstance().getCampaignPool().pull(data);
    }

    /**
     * A channel id of zero or less does nothing and returns false. Matches are deleted from the
     * pool and removed through the iterator, which is required while iterating, and the pager is
     * updated once at the end.
     */
    public boolean removeCampaignsWithChannel(int channelId) {
        boolean needsPageUpdate = false;
        if (channelId > 0) {
            Iterator<BuzzCampaign> iterator = campaigns.iterator();
            while (iterator.hasNext()) {
                BuzzCampaign campaign = iterator.next();
                if (channelId == campaign.getChannelId()) {
                    BuzzLocker.getInstance().getCampaignPool().deleteCampaign(campaign.getId(), true);
                    iterator.remove();
                    needsPageUpdate = true;
                }
            }
            if (needsPageUpdate) {
                updatePagerAfterRemove();
            }
        }

        return needsPageUpdate;
    }

    /**
     * Removes by index, so currentPosition must still point at the current campaign.
     */
    private void removeCurrentCampaign() {
        BuzzLocker.getInstance().getCampaignPool().deleteCampaign(currentCampaign.getId(), true);
        campaigns.remove(currentPosition);
        updatePagerAfterRemove();
    }

    /**
     * An emptied list gets the fallback. If the position is still valid, the campaign that shifted
     * into it becomes current; for example, removing position 2 of 3 leaves size 2 and keeps the
     * current campaign and position unchanged.
     */
    private void updatePagerAfterRemove() {
        Logger.debug(logTag, "updatePagerAfterRemoveCampaignInLocker");
        if (campaigns.size() == 0) {
            campaigns.add(BuzzLocker.getInstance().getCampaignPool().createCampaign(activity));
            usingFallbackCampaign = true;
            Logger.warn(logTag, "campaign pool is empty");
        }
        if (currentPosition < campaigns.size()) {
            currentCampaignChanged(currentPosition);
        }
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * The campaign is added to the filter before being removed from the pool and the list.
     */
    public void filterOutCurrentCampaign() {
        Logger.debug(logTag, "filterOutCurrentCampaign : " + currentCampaign.getName());
        FilterManager.addToFilter(currentCampaign);
        removeCurrentCampaign();
    }

    /**
     * Receives every showing of a real campaign, repeated ones included.
     */
    public interface OnImpressionListener {
        void onDupImpression(BuzzCampaign campaign);
    }

    /**
     * Callbacks the host gets for selection and point changes, first impressions, clicks and list
     * reloads.
     */
    public interface OnManagerListener {
        void onCurrentCampaignChanged(BuzzCampaign campaign);

        void onImpression(BuzzCampaign campaign);

        void onClick(BuzzCampaign campaign);

        void onCampaignListChanged();
    }

    /**
     * Callback for landing points: onReceived with the amount, or onError when offline.
     */
    public interface OnPointListener {
        void onReceived(int points);

        void onError();
    }

    /**
     * getCount reads the manager's list live, while campaignsByPosition holds only the pages
     * currently instantiated.
     */
    public class LockerPagerAdapter extends PagerAdapter {

        SparseArray<BuzzCampaign> campaignsByPosition = new SparseArray<>();

        @Override
        public int getCount() {
            return campaigns.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BuzzCampaign c = campaigns.get(position);
            // The last argument is true only for the first page.
            View v = c.getPresenter().createView(activity, c, position == 0);
            container.addView(v);
            campaignsByPosition.put(position, c);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The campaign is looked up by position before its entry is removed, so its presenter
            // can release the view.
            campaignsByPosition.get(position).getPresenter().destroyItemView();
            campaignsByPosition.remove(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, which is needed because removals shift campaigns between
            // positions.
            return PagerAdapter.POSITION_NONE;
        }

        SparseArray<BuzzCampaign> getCampaigns() {
            return campaignsByPosition;
        }
    }
}
