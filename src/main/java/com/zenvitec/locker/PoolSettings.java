package com.zenvitec.locker;

import java.util.Collection;

/**
 * Only the campaignIds accessors are synchronized. The collection is stored and returned as the
 * same reference.
 */
class PoolSettings {
    private String name;
    private int shown = 0, clicked = 0;
    /**
     * minItems and maxItems are not checked against each other.
     */
    private int maxItems = 10, minItems = 1;
    private Collection<String> campaignIds;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
