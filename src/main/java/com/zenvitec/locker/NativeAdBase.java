/*
 * Shared base for native ads. It tracks whether an ad has loaded and whether it was filtered out
 * by keyword or by FilterManager, and gives empty defaults for optional interface methods.
 * Subclasses call onLoadSuccess or onLoadError from their load callbacks, and canDisplay combines
 * the three flags.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class NativeAdBase implements NativeAdInterface {

    static final String TAG = NativeAdBase.class.getName();

    protected boolean loaded = false;
    /**
     * Null until onLoadSuccess runs the filters, and canDisplay treats null as not displayable.
     */
    protected Boolean filteredByKeywords = null;
    protected Boolean filteredByUser = null;

    private void filterByKeywords(String... additionalKeywords) {
        filteredByKeywords = BuzzLocker.getInstance().getCampaignPool().containsFilteringWord(additionalKeywords);
    }

    private void filterByUser() {
        filteredByUser = new FilterManager().isNativeAdFiltered(this);

        if (filteredByUser) {
            Logger.debug(TAG, String.format("NativeAd Filtered out : %s", getTitle()));
        }
    }

    @Override
    public boolean canDisplay() {
        return loaded && filteredByKeywords == Boolean.FALSE && filteredByUser == Boolean.FALSE;
    }

    protected void onLoadSuccess(String... additionalKeywords) {
        // loaded is set first because subclass getters such as NativeAdMopub.getTitle return ""
        // until it is true, and the filter log reads getTitle.
        loaded = true;
        filterByKeywords(additionalKeywords);
        filterByUser();
    }

    protected void onLoadError() {
        loaded = false;
    }

    public ViewGroup getWrapperView(Context context) {
        return null;
    }

    @Override
    public View getAdchoiceView() {
        return null;
    }

    @Override
    public int getSponsoredIconResourceId() {
        return 0;
    }

    @Override
    public void impression() {

    }

}
