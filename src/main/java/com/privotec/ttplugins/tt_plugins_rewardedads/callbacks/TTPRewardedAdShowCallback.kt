/*
 * Callbacks for a rewarded ad's show: failure, start and dismissal with their location;
 * impressions and clicks by network; paid-event parameters as JSON; and the reward. Only the
 * failure may carry a null network.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

import org.json.JSONObject

interface TTPRewardedAdShowCallback {
    fun onAdFailedToShowFullScreenContent(network: String?, error: String, location: String)

    fun onAdShowedFullScreenContent(network: String, location: String)

    fun onAdDismissedFullScreenContent(network: String, location: String)

    fun onAdImpression(network: String)

    fun onAdClicked(network: String)

    fun onPaidEvent(ilrdParams: JSONObject)

    fun onUserEarnedReward(amount: Int, type: String, network: String)
}
