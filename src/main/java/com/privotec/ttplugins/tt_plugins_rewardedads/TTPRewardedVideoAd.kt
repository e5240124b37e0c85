/*
 * Manages one rewarded ad for one location. It tracks whether that ad is cached and passes
 * provider events to the load, show and caching callbacks, tagged with the location. The
 * constructor registers two listeners on the provider: one handles ad lifecycle events and updates
 * the status, the other handles rewards. Calling cacheAdIfNeeded starts a load and sets the status
 * to Caching. The load result then sets it to Cached or NotCached, and closing the ad or failing
 * to show it resets it to NotCached.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.text.TextUtils
import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider

import org.json.JSONObject

class TTPRewardedVideoAd(var key: String, private val location: String, private val rewardedAdsProvider: TTPRewardedAdsProvider, private val rewardedAdLoadCallback: TTPRewardedAdLoadCallback, private val rewardedAdShowCallback: TTPRewardedAdShowCallback, private val rewardedAdCachingCallback: TTPRewardedAdCachingCallback) {
    /**
     * Only cacheAd sets Caching and only onAdLoaded sets Cached; every other transition goes back
     * to NotCached.
     */
    private var status: TTPRewardedAdsStatus = TTPRewardedAdsStatus.NotCached
    var adNetwork: String? = null

    init {
        Log.d(TAG, "init:key=$key")
        rewardedAdsProvider.setListener(object : TTPInterstitialsListener {
            override fun onAdLoaded(adNetwork: String) {
                Log.d(TAG, "onAdLoaded:location=$location")
                // Status is written under the instance lock, the same lock that the @Synchronized
                // cached() reads under.
                synchronized(this@TTPRewardedVideoAd) { status = TTPRewardedAdsStatus.Cached }
                this@TTPRewardedVideoAd.adNetwork = adNetwork
                // On both success and failure, the caching callback fires before the load
                // callback.
                rewardedAdCachingCallback.cachingFinished(location)
                rewardedAdLoadCallback.onAdLoaded(adNetwork, location)
            }

            override fun onAdFailedToLoad(adNetwork: String, loadAdError: String) {
                Log.d(TAG, "onAdFailedToLoad:$loadAdError location=$location")
                synchronized(this@TTPRewardedVideoAd) { status = TTPRewardedAdsStatus.NotCached }
                rewardedAdCachingCallback.cachingFinished(location)
                rewardedAdLoadCallback.onAdFailedToLoad(loadAdError, adNetwork, location)
            }

            override fun onAdFailedToShow(adError: String) {
                synchronized(this@TTPRewardedVideoAd) { status = TTPRewardedAdsStatus.NotCached }
                // This event carries no network, so this reads the class field from the last
                // successful load, which stays null until one happens.
                rewardedAdShowCallback.onAdFailedToShowFullScreenContent(adNetwork, adError, location)
            }

            override fun onAdShown(adNetwork: String) {
                Log.d(TAG, "onAdShown:location=$location")
                Log.d(TAG, "local log - adShow , params - ${rewardedAdsProvider.adShowEventParameters}")
                val eventName = "custom_ad_impression"
                // The impression parameters are only logged here and are not forwarded to any
                // callback.
                val eventParams = rewardedAdsProvider.createFirebaseAdImpressionEvent()
                Log.d(TAG, String.format("local log - %s , params - %s", eventName, eventParams))
                rewardedAdShowCallback.onAdShowedFullScreenContent(adNetwork, location)
            }

            override fun onAdClosed(adNetwork: String) {
                Log.d(TAG, "onAdClosed:location=$location")
                // Resetting to NotCached lets the next cacheAdIfNeeded call load a fresh ad.
                synchronized(this@TTPRewardedVideoAd) { status = TTPRewardedAdsStatus.NotCached }
                rewardedAdShowCallback.onAdDismissedFullScreenContent(adNetwork, location)
            }

            override fun onAdImpression(adNetwork: String) {
                rewardedAdShowCallback.onAdImpression(adNetwork)
            }

            override fun onAdClicked(adNetwork: String) {
                rewardedAdShowCallback.onAdClicked(adNetwork)
            }

            override fun onILRD(ilrdParmas: JSONObject) {
                rewardedAdShowCallback.onPaidEvent(ilrdParmas)
            }

            override fun onAdRevenueReceived(revenue: Double) {
                Log.d(TAG, "onAdRevenueReceived:$revenue")
                rewardedAdLoadCallback.onAdRevenueReceived(revenue)
            }
        })
        // The reward type and custom data go through !!, so a null from the provider throws a
        // NullPointerException here.
        rewardedAdsProvider.setListener { amount, type, customData -> rewardedAdShowCallback.onUserEarnedReward(amount, type!!, customData!!) }
    }

    fun loaded(): Boolean {
        return rewardedAdsProvider.loaded()
    }

    private fun keyIsEmpty(): Boolean {
        // A key equal to "disable" is treated the same as an empty or null key.
        return TextUtils.isEmpty(key) || key == "disable"
    }

    @Synchronized
    fun cached(): Boolean {
        return status == TTPRewardedAdsStatus.Cached
    }

    private val caching: Boolean
        get() = status == TTPRewardedAdsStatus.Caching
    /**
     * True when either the provider reports nothing loaded or the status is not Cached, so an ad
     * marked Cached that the provider no longer holds still counts as not cached.
     */
    private val notCached: Boolean
        get() = !rewardedAdsProvider.loaded() || !cached()

    fun cacheAdIfNeeded() { //If the ads is cached/caching, there's no need to load it again
        Log.d(TAG, "cacheAdIfNeeded::notCached=$notCached caching=$caching")
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing rewarded ads key - ad will not load")
            rewardedAdCachingCallback.cachingFailedToStart(location)
            return
        }
        // For example, status Caching skips the load even when notCached is true, while status
        // Cached with provider loaded() false starts a reload.
        if (notCached && !caching) {
            cacheAd()
        }
    }

    /**
     * The location parameter shadows the constructor's, so the provider shows with this argument
     * while the callbacks still report the constructor location.
     */
    fun show(activity: Activity, location: String?) {
        Log.d(TAG, "show:location=$location")
        activity.runOnUiThread { rewardedAdsProvider.show(location) }
    }

    /**
     * cachingStarted is sent before the status change and before loadAd, so it comes ahead of any
     * load result callback.
     */
    private fun cacheAd() {
        Log.d(TAG, "cacheAd:")
        rewardedAdCachingCallback.cachingStarted(location)
        synchronized(this@TTPRewardedVideoAd) { status = TTPRewardedAdsStatus.Caching }
        rewardedAdsProvider.loadAd(key)
    }

    companion object {
        private const val TAG = "TTPRewardedVideoAd"
    }
}
