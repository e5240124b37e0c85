/*
 * Maps each waterfall kind to its configuration key. "internalRewardedAdsWaterfall" is the key
 * that the rewarded loadWaterfall reads.
 */
package com.privotec.adsmanager.customWaterfall.networks

sealed class TTPCustomWaterfallAdType(val value: String) {
    object Interstitial: TTPCustomWaterfallAdType("internalInterstitialWaterfall")
    object RewardedAd: TTPCustomWaterfallAdType("internalRewardedAdsWaterfall")
}
