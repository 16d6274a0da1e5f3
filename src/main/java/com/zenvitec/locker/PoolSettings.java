/*
 * Mutable holder for one pool's settings, filled through setters and read through getters with no
 * checks or conversion. Only the campaignIds accessors are synchronized, on this instance; the
 * others read and write plain fields without locking. Both collections are kept by reference, so
 * changes a caller makes to a passed collection show through the getter.
 */
package com.zenvitec.locker;

import java.util.Collection;

class PoolSettings {
    private String name;
    /**
     * Shown and clicked start at 0 and change only through their setters.
     */
    private int shown = 0, clicked = 0;
    /**
     * maxItems starts at 10 and minItems at 1; nothing here checks that min stays at or below max.
     */
    private int maxItems = 10, minItems = 1;
    /**
     * Null until setCampaignIds is called, as are the other object fields until their setters run.
     */
    private Collection<String> campaignIds;
    /**
     * The hour limits, requestTrigger and period all start at 0 until set.
     */
    private int hourLimit = 0, baseHourLimit = 0;
    private int requestTrigger = 0;
    private int period = 0;
    private String webUserAgent;
    private Collection<String> filteringWords;

    public synchronized Collection<String> getCampaignIds() {
        return campaignIds;
    }

    public synchronized void setCampaignIds(Collection<String> campaignIds) {
        this.campaignIds = campaignIds;
    }

    public int getShown() {
        return shown;
    }

    public void setShown(int shown) {
        this.shown = shown;
    }

    public int getClicked() {
        return clicked;
    }

    public void setClicked(int clicked) {
        this.clicked = clicked;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public int getMinItems() {
        return minItems;
    }

    public void setMinItems(int minItems) {
        this.minItems = minItems;
    }

    public int getHourLimit() {
        return hourLimit;
    }

    public void setHourLimit(int hourLimit) {
        this.hourLimit = hourLimit;
    }

    public int getBaseHourLimit() {
        return baseHourLimit;
    }

    public void setBaseHourLimit(int baseHourLimit) {
        this.baseHourLimit = baseHourLimit;
    }

    /**
     * Seconds after the last pull during which a pool that holds campaigns is not pulled again.
     */
    public int getRequestTrigger() {
        return requestTrigger;
    }

    public void setRequestTrigger(int requestTrigger) {
        this.requestTrigger = requestTrigger;
    }

    /**
     * The pull period in seconds.
     */
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getWebUserAgent() {
        return webUserAgent;
    }

    public void setWebUserAgent(String webUserAgent) {
        this.webUserAgent = webUserAgent;
    }

    public Collection<String> getFilteringWords() {
        return filteringWords;
    }

    public void setFilteringWords(Collection<String> filteringWords) {
        this.filteringWords = filteringWords;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
