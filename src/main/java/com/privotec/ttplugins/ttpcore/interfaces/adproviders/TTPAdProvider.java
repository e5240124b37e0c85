/*
 * Creates rewarded ad providers and states the caching and showing rules tied to connectivity and
 * app resume.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPAdProvider {
    TTPRewardedAdsProvider getNewRewardedAdsProvider();

    boolean shouldCacheOnAppResume();

    boolean canCacheWithoutInternet();

    boolean canShowWithoutInternet();
}
