/*
 * Adds a reward callback to the interstitial delegate, so rewarded entries report the amount and
 * type earned.
 */
package com.privotec.adsmanager.customWaterfall.delegates

import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes

interface TTPCustomWaterfallRvAdDelegate : TTPCustomWaterfallInterstitialDelegate {
    fun onRewardUser(type: TTPCustomNetworkTypes, rewardAmount: Int, rewardType: String)
}
