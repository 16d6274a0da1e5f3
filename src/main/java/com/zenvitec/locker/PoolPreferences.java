/*
 * Static accessors over PreferenceStore keys, each with a default when unset: 0 for the times,
 * counts and counter, 3600 for the base init period, and an empty string for both id lists. The
 * two list writers keep only the latest slot or campaign, in the form "key:id1,id2,".
 */
package com.zenvitec.locker;

import java.util.Locale;

class PoolPreferences {
    public static int getLastBaseInitTime() {
        return PreferenceStore.getInt("last_base_init_time", 0);
    }

    public static void setLastBaseInitTime(int time) {
        PreferenceStore.putInt("last_base_init_time", time);
    }

    public static int getBaseInitPeriod() {
        return PreferenceStore.getInt("base_init_period", 3600);
    }

    public static void setBaseInitPeriod(int period) {
        PreferenceStore.putInt("base_init_period", period);
    }

    public static int getImpressionCount() {
        return PreferenceStore.getInt("impression_count", 0);
    }

    public static void setImpressionCount(int count) {
        PreferenceStore.putInt("impression_count", count);
    }

    public static String getShownIds() {
        return PreferenceStore.getString("shown_ids", "");
    }

    /**
     * The stored value is "slot:id1,id2,", with a trailing comma. An id from the same slot is
     * appended; an id from another slot replaces the list, e.g. "100:3," plus (100, "4") gives
     * "100:3,4,", and then (200, "5") gives "200:5,".
     */
    public static void addShownId(int slot, String id) {
        String shownIds = PoolPreferences.getShownIds();
        // The colon keeps slot 100 from matching a list stored for slot 1000. Ids are not
        // deduplicated, so adding one twice lists it twice.
        if (shownIds.startsWith(String.format(Locale.US, "%d:", slot))) {
            PreferenceStore.putString("shown_ids", shownIds + id + ",");
            return;
        }
        PreferenceStore.putString("shown_ids", String.format(Locale.US, "%d:%s,", slot, id));
    }

    public static int getAutoRewardReceivedCounter() {
        return PreferenceStore.getInt("auto_reward_received_counter", 0);
    }

    public static void setAutoRewardReceivedCounter(int counter) {
        PreferenceStore.putInt("auto_reward_received_counter", counter);
    }

    public static String getParticipatedCampaign() {
        return PreferenceStore.getString("participated_campaign", "");
    }

    public static void addParticipatedCampaign(int campaignId, String participantId) {
        // 사용자가 가장 최근에 참여한 캠페인을 저장합니다. [campaignId:participantId1,participantId2,...]
        String campaigns = PoolPreferences.getParticipatedCampaign();
        // 참여한 캠페인이 존재한다면
        if (!campaigns.isEmpty()) {
            // Only the prefix before the first colon is parsed. E.g. "7:a," plus (7, "b") gives
            // "7:a,b,", and then (8, "c") gives "8:c,".
            int currentCampaignId = Integer.parseInt(campaigns.split(":")[0]);
            if (currentCampaignId == campaignId) {
                // 같은 캠페인 내에 새로운 participant 추가
                PreferenceStore.putString("participated_campaign", campaigns + participantId + ",");
                return;
            }
        }
        // An empty store or another campaign id starts a new list holding just this participant.
        PreferenceStore.putString("participated_campaign", String.format(Locale.US, "%d:%s,", campaignId, participantId));
    }
}
