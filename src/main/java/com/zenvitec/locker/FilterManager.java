/*
 * Remembers campaigns the user has filtered out and tests new campaigns against them. addToFilter
 * derives a key from the campaign's presenter content and appends it to a comma-separated
 * preference list, one list for ads and one for other content, each capped at 100 keys. A
 * FilterManager reads both lists once in its constructor, so keys added later are seen only by
 * instances created afterwards.
 */
package com.zenvitec.locker;

class FilterManager {

    static final String TAG = FilterManager.class.getName();

    private String[] filteredAdIds;
    private String[] filteredContentIds;

    FilterManager() {
        filteredAdIds = PreferenceStore.getString("filtered_ad", "").split(",");
        filteredContentIds = PreferenceStore.getString("filtered_content", "").split(",");
    }

    /**
     * Non-ads are keyed by campaign id; ads by presenter type, hashing the image file name, page
     * HTML or native title, or using the id for video. Unfilterable campaigns and other presenters
     * get null.
     */
    private static String buildFilterKey(BuzzCampaign campaign) {
        if (!campaign.isFilterable())
            return null;

        if (!campaign.isAd())
            return Integer.toString(campaign.getId());

        CampaignPresenter presenter = campaign.getPresenter();

        if (presenter instanceof ImagePresenter) {
            // Example: ".../img/abc.v2.jpg" gives the file name "abc.v2.jpg", and "abc", the text
            // before its first dot, is hashed.
            String[] parts = ((ImagePresenter) presenter).getImageUrl().split("/");

            if (parts.length == 0)
                return null;

            String fileName = parts[parts.length - 1];
            parts = fileName.split("\\.");

            if (parts.length == 0)
                return null;

            return "IMAGE:" + campaign.getType() + ":" + Utils.md5HashString(parts[0]);

        } else if (presenter instanceof WebPresenter) {
            String html = ((WebPresenter) presenter).getHtml();

            if (Utils.isEmpty(html))
                return null;

            return "WEB:" + Utils.md5HashString(html);

        } else if (presenter instanceof NativeAdPresenter) {
            return buildNativeAdKey(((NativeAdPresenter) presenter).getTitle());

        } else if (presenter instanceof VideoCampaignPresenter) {
            return "VIDEO:" + Integer.toString(campaign.getId());
        }

        return null;
    }

    private static String buildNativeAdKey(String title) {
        return Utils.isEmpty(title) ? null : "NATIVEAD:" + Utils.md5HashString(title);
    }

    static void addToFilter(BuzzCampaign campaign) {
        String newKey = buildFilterKey(campaign);

        if (Utils.isEmpty(newKey))
            return;

        String preferenceKey = campaign.isAd() ? "filtered_ad" : "filtered_content";
        int maxKeyCount = 100;

        String preference = PreferenceStore.getString(preferenceKey, "");

        String[] keys = preference.split(",");

        // Drop the oldest key once the list is full
        if (keys.length >= maxKeyCount)
            preference = preference.split(",", 2)[1];

        preference += newKey + ",";

        PreferenceStore.putString(preferenceKey, preference);
    }

    private boolean contains(String key, String[] keys) {
        boolean found = false;

        if (!Utils.isEmpty(key))
            for (String aKey : keys)
                if (aKey.equals(key)) {
                    found = true;
                    break;
                }

        return found;
    }

    boolean isFiltered(BuzzCampaign campaign) {
        if (campaign.getPresenter() instanceof NativeAdPresenter)
            return false;

        String[] keys = campaign.isAd() ? filteredAdIds : filteredContentIds;

        // An empty preference splits into a single empty string, which is treated as an empty
        // list. Native-ad presenters are never filtered here; they are checked by title through
        // isNativeAdFiltered.
        return keys != null && keys.length != 0 && (keys.length != 1 || !keys[0].equals("")) && contains(buildFilterKey(campaign), keys);
    }

    boolean isNativeAdFiltered(NativeAdInterface nativeAd) {
        return filteredAdIds.length != 0 && (filteredAdIds.length != 1 || !filteredAdIds[0].equals("")) && contains(buildNativeAdKey(nativeAd.getTitle()), filteredAdIds);
    }
}
