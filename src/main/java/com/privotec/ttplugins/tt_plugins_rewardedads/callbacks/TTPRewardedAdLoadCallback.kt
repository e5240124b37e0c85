/*
 * A rewarded ad's load result for each location and network, plus a revenue amount.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

interface TTPRewardedAdLoadCallback {
    fun onAdLoaded(network: String, location: String)

    fun onAdFailedToLoad(error: String, network: String, location: String)

    fun onAdRevenueReceived(revenue: Double)
}
