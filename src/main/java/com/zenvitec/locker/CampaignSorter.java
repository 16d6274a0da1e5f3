/*
 * Picks the ordered list of campaigns to show. pickCampaigns keeps the campaigns active now and
 * shuffles them. It picks the first by lowest first-display priority and a random weighted draw,
 * then fills up to poolSize slots from the remaining ad and non-ad campaigns following the
 * ad:non-ad mix. The first pick is steered by history, the recent ad/non-ad results fed in through
 * recordResult, checked against the streak limits. configure parses both ratios and the pool size;
 * before it is called, poolSize is 0 and only the first campaign is returned.
 */
package com.zenvitec.locker;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * 노출할 캠페인 목록을 광고/비광고 비율에 맞춰 고릅니다.
 */
class CampaignSorter {
    final static String TAG = CampaignSorter.class.getName();

    private int cycleLength = 1;
    private int maxAdStreak;
    private int minNonAdStreak;
    private int adSlots;
    private int nonAdSlots;
    private int poolSize;
    ArrayList<Boolean> history = new ArrayList<>();
    boolean configured = false;

    public CampaignSorter() {
        configured = true;
    }

    /**
     * E.g. ("2:3", "2:1", 5) sets maxAdStreak 2, minNonAdStreak 3, adSlots 2, nonAdSlots 1,
     * poolSize 5 and a cycle of 3.
     */
    void configure(String streakConfigStr, String mixConfigStr, int poolSize) {
        int[] streakConfig = parseRatio(streakConfigStr);
        maxAdStreak = streakConfig[0];
        minNonAdStreak = streakConfig[1];

        int[] mixConfig = parseRatio(mixConfigStr);
        adSlots = mixConfig[0];
        nonAdSlots = mixConfig[1];

        this.poolSize = poolSize;
        cycleLength = adSlots + nonAdSlots;

        configured = true;
    }

    int[] parseRatio(String ratioStr) {
        int[] ratio = new int[2];
        try {
            // "3:1" gives [3, 1]; a missing part or a non-number gives the fallback [1, 1]; parts
            // past the second are ignored.
            String[] splitted = ratioStr.split(":");
            ratio[0] = Integer.parseInt(splitted[0]);
            ratio[1] = Integer.parseInt(splitted[1]);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            ratio[0] = 1;
            ratio[1] = 1;
        }
        return ratio;
    }

    // 0. 첫번째 캠페인 추출
    // 1. 처음 캠페인이 결정이 와료되면 AD,NON-AD 나누기
    // 2. 개수 모자람채오
    public ArrayList<BuzzCampaign> pickCampaigns(SparseArray<BuzzCampaign> campaignArray) {
        ArrayList<BuzzCampaign> targetCampaigns = new ArrayList<>();
        BuzzCampaign firstCampaign = null;
        if (campaignArray == null || campaignArray.size() == 0 || !configured) {
            Logger.warn(TAG, "pool is empty");
            return targetCampaigns;
        }

        ArrayList<BuzzCampaign> targetedPool = new ArrayList<>();
        Calendar currentTime = Calendar.getInstance();
        for (int i = 0; i < campaignArray.size(); i++) {
            BuzzCampaign campaign = campaignArray.valueAt(i);
            if (campaign.isActiveAt(currentTime)) targetedPool.add(campaign);
        }

        if (targetedPool.size() == 0) {
            Logger.warn(TAG, "targeted pool is empty");
            return targetCampaigns;
        }

        // 1. 처음 나오는 캠페인을 섞습니다.
        Collections.shuffle(targetedPool);

        try {
            // 2. 첫 캠페인을 가중치에 따라 선택합니다.
            firstCampaign = pickWeightedCampaign(targetedPool);
        } catch (Exception e) {
            Logger.error(TAG, "get first error");
            e.printStackTrace();
            // Reached when pickWeightedCampaign throws, e.g. from nextInt when the candidates'
            // weights sum to 0; the first shuffled campaign is used instead.
            if (targetedPool.size() > 0) {
                firstCampaign = targetedPool.get(0);
            }
        }

        // A null pick, when no active campaign passes the first-display check, returns an empty
        // list.
        if (firstCampaign == null) {
            return targetCampaigns;
        }
        targetCampaigns.add(firstCampaign);

        // 3. 나머지 캠페인을 순서대로 채운다.
        ArrayList<BuzzCampaign> adCampaigns = new ArrayList<>();
        ArrayList<BuzzCampaign> nonAdCampaigns = new ArrayList<>();
        for (BuzzCampaign campaign : targetedPool) {
            // Anything sharing the first campaign's id is left out, and only campaigns passing
            // isDisplayTypeAllOrRolling fill later slots.
            if (campaign.getId() == firstCampaign.getId()) continue; // skip first
            if (!campaign.isDisplayTypeAllOrRolling()) continue;
            if (campaign.isAd()) adCampaigns.add(campaign);
            else nonAdCampaigns.add(campaign);
        }

        // Slot 0 belongs to the first campaign, so the pattern starts with its type. With adSlots
        // 2, nonAdSlots 1 and poolSize 5, an ad first gives ad,ad,non,ad,ad, and a non-ad first
        // gives non,ad,ad,non,ad.
        boolean[] orders = new boolean[poolSize]; // 표시 순서에 따른 액션. false - non_ad, true - ad
        Arrays.fill(orders, false);
        if (firstCampaign.isAd()) {
            for (int i = 0; i < orders.length; i++) {
                if (i % cycleLength < adSlots) orders[i] = true;
            }
        } else {
            for (int i = 0; i < orders.length; i++) {
                if (i % cycleLength >= nonAdSlots) orders[i] = true;
            }
        }

        Iterator<BuzzCampaign> adIter = adCampaigns.iterator();
        Iterator<BuzzCampaign> nonAdIter = nonAdCampaigns.iterator();

        while (targetCampaigns.size() < poolSize) {
            if (!adIter.hasNext() && !nonAdIter.hasNext()) break;

            // The loop test keeps the index below poolSize. When the wanted type has run out, the
            // other type fills the slot, and the loop stops once both are used up, so the list can
            // be shorter than poolSize.
            boolean wantAd = orders[targetCampaigns.size()];
            if (wantAd && adIter.hasNext() || (!wantAd && !nonAdIter.hasNext())) { // prefer wanted type
                targetCampaigns.add(adIter.next());
            } else {
                targetCampaigns.add(nonAdIter.next());
            }
        }

        return targetCampaigns;
    }

    private BuzzCampaign pickWeightedCampaign(ArrayList<BuzzCampaign> campaigns) {
        ArrayList<BuzzCampaign> candidates = new ArrayList<>();
        int min_rank = Integer.MAX_VALUE;
        int total_weight = 0;
        int adCount = 0;
        int nonAdCount = 0;
        for (BuzzCampaign campaign : campaigns) {
            if (!campaign.isDisplayTypeAllOrFirst()) continue;
            // A lower priority value restarts the candidate set, so only campaigns tied at the
            // lowest value remain.
            if (min_rank > campaign.getFirstDisplayPriority()) {
                candidates.clear();
                min_rank = campaign.getFirstDisplayPriority();
                adCount = 0;
                nonAdCount = 0;
                total_weight = 0;
            }
            if (min_rank == campaign.getFirstDisplayPriority()) {
                candidates.add(campaign);
                total_weight += campaign.getFirstDisplayWeight();
                if (campaign.isAd()) adCount++;
                else nonAdCount++;
            }
        }

        // 광고, 비광고가 같이 있다면 스트릭을 적용합니다.
        if ((adCount > 0) && (nonAdCount > 0)) {
            // When the tie mixes ads and non-ads, only the type canShowAd allows is kept, and the
            // total weight is recomputed for it.
            boolean wantAd = canShowAd();
            total_weight = 0;
            Iterator<BuzzCampaign> iter = candidates.iterator();
            while (iter.hasNext()) {
                BuzzCampaign campaign = iter.next();
                if (campaign.isAd() == wantAd) {
                    total_weight += campaign.getFirstDisplayWeight();
                } else {
                    iter.remove();
                }
            }
        }

        BuzzCampaign pickedCampaign = null;
        if (!candidates.isEmpty()) {
            // 가중치에 따라 캠페인을 선택합니다
            int value = new Random().nextInt(total_weight);
            // Weighted draw: weights 5 and 3 give a value in 0..7; 0..4 picks the first and 5..7
            // the second.
            for (BuzzCampaign campaign : candidates) {
                value -= campaign.getFirstDisplayWeight();
                if (value < 0) {
                    pickedCampaign = campaign;
                    break;
                }
            }
        }

        return pickedCampaign;
    }

    /**
     * Counts the run of equal results at the end of history. An ad run of length n allows another
     * ad only while n < maxAdStreak. A non-ad run allows an ad once n >= minNonAdStreak. Empty
     * history allows an ad.
     */
    private boolean canShowAd() {
        boolean pickAd;
        if (history.size() > 0) {
            int lastIdx = history.size() - 1;
            int streak = 1;
            if (history.get(lastIdx)) { // 광고 다음에 일반 광고가 나올 수 있는 가능성을 계산합니다.
                while (lastIdx > 0) {
                    lastIdx--;
                    if (history.get(lastIdx) == true) streak++;
                    else break;
                }
                // E.g. history false, true, true with maxAdStreak 3 gives a streak of 2 < 3, so an
                // ad is allowed.
                pickAd = (streak < maxAdStreak);
            } else {
                while (lastIdx > 0) {
                    lastIdx--;
                    if (history.get(lastIdx) == false) streak++;
                    else break;
                }
                pickAd = (streak >= minNonAdStreak);
            }
        } else {
            pickAd = true;
        }
        return pickAd;
    }

    void recordResult(boolean isAd) {
        // 최대 10까지 기록합니다
        history.add(isAd);
        // Only the last 10 results are kept, so no streak can count past 10.
        if (history.size() > 10) history.remove(0);
    }
}
