/*
 * This class implements the load, show and delegate callbacks itself and hands this to the
 * TTPRewardedVideoAdsManager it creates, so the manager's results come back here. Most callbacks
 * both inform the host and then tell the manager what to cache next. A message to the host is a
 * method-name constant plus a JSON string. Readiness and showing both also depend on the manager's
 * network check.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger
import org.json.JSONObject

/**
 * The rewarded ads service the host calls: keeps every location cached and tells the host of
 * readiness, shows, rewards and closes, through its messenger or, without one, the log.
 */
class TTPRewardedAdsServiceImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPRewardedAdLoadCallback, TTPRewardedAdShowCallback, TTPRVDelegate {
    /**
     * This is null when the host gave no messenger, and then sendToHost writes to the log instead.
     */
    private val mUnityMessenger: TTPUnityMessenger? = serviceMap.getService(TTPUnityMessenger::class.java)
    /**
     * Initialisers run top down, so mUnityMessenger is set before the manager receives this.
     */
    val rewardedVideoAdsManager = TTPRewardedVideoAdsManager(serviceMap, this)

    fun startCaching() {
        rewardedVideoAdsManager.startCaching()
    }

    fun isReady(location: String): Boolean {
        // Both must hold: a cached location still reads as not ready while the network check
        // fails.
        return rewardedVideoAdsManager.isNetworkReadyForShowingAd() && rewardedVideoAdsManager.cached(location)
    }

    fun show(location: String) {
        if (rewardedVideoAdsManager.isNetworkReadyForShowingAd()) {
            rewardedVideoAdsManager.show(location)
        } else {
            // This sends the same message as a failed show reported by the ad, with an empty JSON
            // object.
            onShowFailed()
        }
    }

    private fun sendToHost(method: String, message: JSONObject) {
        // Example: ON_READY for location "main" sends OnRewardedAdReady with {"location":"main"}.
        mUnityMessenger?.unitySendMessage(method, message.toString()) ?: Log.d(TAG, "$method $message")
    }

    override fun onAdLoaded(network: String, location: String) {
        adIsReady(location)
        // Once a location is ready, caching moves on through cacheNextLocation.
        rewardedVideoAdsManager.cacheNextLocation()
    }

    override fun onAdFailedToLoad(error: String, network: String, location: String) {
        Log.d(TAG, "onAdFailedToLoad: location=$location error=$error")
        adIsNotReady(location)
        // The failed location is scheduled again through cacheLocationWithDelay, and
        // cacheNextLocation is called without waiting for it.
        rewardedVideoAdsManager.cacheLocationWithDelay(location)
        rewardedVideoAdsManager.cacheNextLocation()
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived: $revenue")
    }

    override fun onAdFailedToShowFullScreenContent(network: String?, error: String, location: String) {
        // The showing state is cleared first, then the host is told, then this same location is
        // cached again.
        rewardedVideoAdsManager.setNotShowing()
        onShowFailed()
        rewardedVideoAdsManager.cacheLocation(location)
    }

    override fun onAdShowedFullScreenContent(network: String, location: String) {
        sendToHost(ON_SHOWN, JSONObject().put("location", location).put("network", network))
        // The location is cached again as soon as the show starts, not when it closes; only this
        // call passes true.
        rewardedVideoAdsManager.cacheLocation(location, true)
    }

    override fun onAdDismissedFullScreenContent(network: String, location: String) {
        // The showing state is cleared before the close message, and the next location is cached
        // after it.
        rewardedVideoAdsManager.setNotShowing()
        sendToHost(ON_CLOSED, JSONObject().put("location", location).put("network", network))
        rewardedVideoAdsManager.cacheNextLocation()
    }

    override fun onAdImpression(network: String) {
        Log.d(TAG, "onAdImpression: $network")
    }

    override fun onAdClicked(network: String) {
        Log.d(TAG, "onAdClicked: $network")
    }

    override fun onPaidEvent(ilrdParams: JSONObject) {
        Log.d(TAG, "onPaidEvent: $ilrdParams")
    }

    override fun onUserEarnedReward(amount: Int, type: String, network: String) {
        // Example: 10 "coins" gives {"amount":10,"type":"coins","network":...}.
        sendToHost(ON_REWARD, JSONObject().put("amount", amount).put("type", type).put("network", network))
    }

    override fun adIsReady(location: String) {
        sendToHost(ON_READY, JSONObject().put("location", location))
    }

    override fun adIsNotReady(location: String) {
        sendToHost(ON_NOT_READY, JSONObject().put("location", location))
    }

    override fun onShowFailed() {
        sendToHost(ON_SHOW_FAILED, JSONObject())
    }

    companion object {
        private const val TAG = "TTPRewardedAdsService"
        /**
         * These are the method names the host receives, so they must match the host's handlers.
         */
        const val ON_READY = "OnRewardedAdReady"
        const val ON_NOT_READY = "OnRewardedAdNotReady"
        const val ON_SHOWN = "OnRewardedAdShown"
        const val ON_CLOSED = "OnRewardedAdClosed"
        const val ON_REWARD = "OnRewardedAdReward"
        const val ON_SHOW_FAILED = "OnRewardedAdShowFailed"
    }
}
