package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * Hands out the ads of the ads manager.
 */
public interface TTPAdsManager {
    TTPBannerAd getBannerAd();

    TTPInterstitialAd getInterstitialAd();

    TTPRewardedAd getRewardedAd();

    TTPAppOpenAd getAppOpenAd();

    TTPRewardedAd getRewardedInterstitialAd();
}
