/*
 * Wraps one Yandex rewarded placement for the custom waterfall, and the class is itself the load
 * listener. Each load builds a new loader bound to the app's activity, and onAdLoaded keeps the
 * delivered ad for show. Show attaches an event listener and presents the ad. Display, failure,
 * hide and click events go to the interstitial delegate, while only the reward goes to the
 * rewarded delegate. Dismissal clears the held ad, so another show needs a new load.
 */
package com.privotec.adsmanager.customWaterfall.networks.yandex

import android.util.Log
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvDefinition
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class TTPYandexRvImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
    override var rvDelegate: TTPCustomWaterfallRvAdDelegate,
    var providerData: TTPCustomProviderData):
    TTPCustomWaterfallRvDefinition, RewardedAdLoadListener {
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    override var cpmValue: Float = providerData.cpm ?: 0.0f
    override var placementId: String = providerData.placementId
    /**
     * Assigned on every load call and used only there, so it is always initialised before use.
     */
    private lateinit var rewardedAdLoader: RewardedAdLoader
    /**
     * Filled by onAdLoaded; while it is null, show does nothing.
     */
    private var yandexRewardedAd: RewardedAd? = null

    init {
        Log.d(TAG, "init: placementId = $placementId")
    }
    override fun load() {
        Log.d(TAG, "loadRv placementId=${placementId}")
        // A new loader replaces the previous one on every load, with this object registered as its
        // listener.
        rewardedAdLoader = RewardedAdLoader(mAppInfo.activity)
            .apply {
                setAdLoadListener(this@TTPYandexRvImpl)
            }

        val adRequestConfiguration: AdRequestConfiguration = AdRequestConfiguration.Builder(placementId).build()
        rewardedAdLoader.loadAd(adRequestConfiguration)
    }

    override fun show() {
        // The listener is attached before show so that the events of this presentation, including
        // the reward, reach the delegates.
        yandexRewardedAd?.apply {
            setAdEventListener(object : RewardedAdEventListener {
                override fun onAdShown() {
                    Log.d(TAG, "onAdShown: cpmValue = ${cpmValue / 1000.0f}")
                    // The cpm is turned into the revenue of this one impression in USD; for
                    // example, a cpm of 4.0 becomes 0.004, and a missing cpm gives 0.
                    val adData = TTPCustomAdValue(
                        cpmValue / 1000.0f,
                        "USD",
                        TTPPrecisionType.publisherProvided.descritpion)
                    interstitialDelegate.didDisplay(TTPCustomNetworkTypes.Yandex, adData)
                }

                override fun onAdFailedToShow(adError: AdError) {
                    Log.e(TAG, "onAdFailedToShow: ${adError.description}")
                    interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.Yandex, Error(adError.description))
                }

                override fun onAdDismissed() {
                    Log.d(TAG, "onAdDismissed")
                    // Detaching the listener and dropping the ad makes a repeated show a no-op
                    // until the next load succeeds.
                    yandexRewardedAd?.apply {
                        setAdEventListener(null)
                    }
                    yandexRewardedAd = null
                    interstitialDelegate.didHide(TTPCustomNetworkTypes.Yandex)
                }

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked")
                    interstitialDelegate.didClick(TTPCustomNetworkTypes.Yandex)
                }

                override fun onAdImpression(impressionData: ImpressionData?) {
                    Log.d(TAG, "onAdImpression")
                }

                override fun onRewarded(reward: Reward) {
                    Log.d(TAG, "onRewarded")
                    // The reward amount from the SDK is forwarded with the fixed string "NA" as
                    // the third argument.
                    rvDelegate.onRewardUser(TTPCustomNetworkTypes.Yandex, reward.amount, "NA")
                }

            })

            show(mAppInfo.activity)
        }
    }

    override fun onAdLoaded(rewarded: RewardedAd) {
        Log.d(TAG, "onAdLoaded placementId=${placementId}")
        // A later successful load overwrites any ad still held here.
        yandexRewardedAd = rewarded
        interstitialDelegate.didLoad(TTPCustomNetworkTypes.Yandex)
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        Log.d(TAG, "onAdFailedToLoad: placementId=${placementId}, ${error.description}")
        // The SDK's error description is passed on as the failure reason.
        interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.Yandex, error.description)
    }

    companion object {
        private const val TAG = "TTPCustomRvYandexImpl"
    }
}
