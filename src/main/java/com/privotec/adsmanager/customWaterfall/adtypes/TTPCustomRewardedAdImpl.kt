/*
 * Runs the rewarded-ad waterfall on top of the inherited interstitial waterfall machinery.
 * initWithInitializationStatus stores the network init results and the IronSource wrapper, and it
 * must run before loadWaterfall, which passes both to TTPCustomNetworksConfigurator. loadWaterfall
 * builds the network list and resets the inherited queue. show plays the ad through the adapter of
 * the inherited currentLoadingNetwork. Reward callbacks from that network come back through
 * onRewardUser and go to the listener that show stored.
 */
package com.privotec.adsmanager.customWaterfall.adtypes

import android.app.Activity
import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworksConfigurator
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate
import com.privotec.adsmanager.customWaterfall.networks.ironsource.TTPIronSourceImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import org.json.JSONArray

class TTPCustomRewardedAdImpl : TTPCustomInterstitialAdImpl, TTPRewardedAd, TTPCustomWaterfallRvAdDelegate  {

    /**
     * Set on every show call and read only by onRewardUser, so a reward that arrives before any
     * show is dropped by the safe call.
     */
    private var mRvListener: TTPRewardedAdsListener? = null

    constructor(serviceMap: TTPServiceManager.ServiceMap) : super(serviceMap) {}

    override fun getTag(): String {
        return TAG
    }

    override fun initWithInitializationStatus(networksInitializationStatus: List<TTPCustomAdapterInitializationStatus>, ironSourceImpl: TTPIronSourceImpl) {
        this.networksInitializationStatus = networksInitializationStatus
        this.ironSourceImpl = ironSourceImpl
    }

    override fun loadWaterfall(waterfallArray: JSONArray?) {
        var rvWaterfall = waterfallArray
        // A null argument falls back to the "internalRewardedAdsWaterfall" array inside the
        // "additionalConfig" configuration. org.json's getJSONArray throws JSONException if that
        // key is absent or is not an array.
        if (rvWaterfall == null) {
            val ttpConfiguration =
                serviceMap.getService<TTPConfiguration>(TTPConfiguration::class.java)
            val additionalConfig = ttpConfiguration.getConfiguration("additionalConfig")
            rvWaterfall = additionalConfig.getJSONArray("internalRewardedAdsWaterfall")
        }
        // Empties the old list before the reference is replaced by the newly configured one.
        customNetworks.clear()
        // This object is passed in two argument positions, because it implements both the
        // interstitial delegate and the rewarded delegate interfaces.
        customNetworks = TTPCustomNetworksConfigurator.configureRewardedAdNetworks(
            rvWaterfall,
            serviceMap,
            networksInitializationStatus,
            ironSourceImpl,
            this,
            this
        )
        resetQueue()
    }

    override fun isLoaded(): Boolean {
        return hasLoaded
    }

    /**
     * The listener is replaced even when nothing is loaded. If hasLoaded is false, or there is no
     * current adapter, the call returns silently and no callback reaches the listener.
     */
    override fun show(activity: Activity?, listener: TTPRewardedAdsListener?) {
        mRvListener = listener
        if (hasLoaded){
            hasLoaded = false
            currentLoadingNetwork?.networkAdapter?.let { networkAdapter ->
                networkAdapter.show()
            }
        }
    }

    /**
     * The network's description string is passed as the third argument, so the listener can tell
     * which network granted the reward.
     */
    override fun onRewardUser(type: TTPCustomNetworkTypes, rewardAmount: Int, rewardType: String) {
        mRvListener?.onUserEarnedReward(rewardAmount, rewardType, type.description)
    }

    companion object {
        private const val TAG = "TTPCustomRewardedAdImpl"
    }
}
