/*
 * Wraps one Unity Ads rewarded video placement for the custom waterfall. It follows the
 * interstitial wrapper but adds an rvDelegate for rewards. load and show call the SDK with private
 * listener objects. Load results, display, click, show failure and hide events all go to
 * interstitialDelegate, tagged UnityAds. Only the completion callback uses rvDelegate, granting a
 * reward when the video was watched to the end. The placement id and cpm are read from
 * providerData once, when the object is built.
 */
package com.privotec.adsmanager.customWaterfall.networks.unity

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
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions

internal class TTPUnityAdsRvImpl(serviceMap: TTPServiceManager.ServiceMap,
                        override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
                        override var rvDelegate: TTPCustomWaterfallRvAdDelegate,
                        var providerData:TTPCustomProviderData): TTPCustomWaterfallRvDefinition {

    /**
     * A null cpm falls back to 0, which makes the reported impression value 0 too.
     */
    override var cpmValue: Float = providerData.cpm ?: 0f
    override var placementId: String = providerData.placementId
    private var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)

    init {
        Log.d(TAG, "init: placementId = $placementId")
    }

    override fun load() {
        Log.d(TAG, "loadRv placementId=$placementId")
        // Every load call uses the same loadListener instance, so the results of repeated loads
        // all reach the same delegate.
        UnityAds.load(placementId, loadListener)
    }

    override fun show() {
        UnityAds.show(mAppInfo.getActivity(), placementId, UnityAdsShowOptions(), showListener)
    }

    private val loadListener = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            Log.d(TAG, "onUnityAdsAdLoaded placementId=$placementId")
            // Load success goes to the interstitial delegate, because rvDelegate receives no load
            // events in this class.
            interstitialDelegate.didLoad(TTPCustomNetworkTypes.UnityAds)
        }

        override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
            Log.d(TAG, "onUnityAdsFailedToLoad: placementId=$placementId, $message")
            interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.UnityAds, message)
        }
    }

    private val showListener = object : IUnityAdsShowListener {
        override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
            Log.e(TAG, "onUnityAdsShowFailure: $message")
            // The SDK error code is dropped, and the message is wrapped in an Error for the
            // delegate.
            interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.UnityAds, Error(message))
        }

        override fun onUnityAdsShowStart(placementId: String) {
            // Dividing the per-thousand eCPM by 1000 gives the value of one impression. For
            // example, a cpm of 4.0 is reported as 0.004 USD with publisher-provided precision.
            Log.d(TAG, "onUnityAdsShowStart: cpmValue = ${cpmValue/1000f}")

            //convert ecpm to impression value
            val result = TTPCustomAdValue(cpmValue/1000f, "USD", TTPPrecisionType.publisherProvided.descritpion)
            interstitialDelegate.didDisplay(TTPCustomNetworkTypes.UnityAds, result)
        }

        override fun onUnityAdsShowClick(placementId: String) {
            Log.d(TAG, "onUnityAdsShowClick")
            interstitialDelegate.didClick(TTPCustomNetworkTypes.UnityAds)
        }

        override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
            Log.d(TAG, "onUnityAdsShowComplete")

            // Only the COMPLETED state grants a reward, so a skipped video still gets didHide but
            // no reward. The reward amount is fixed at 0 with the name NA rather than read from
            // the SDK.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
                rvDelegate.onRewardUser(TTPCustomNetworkTypes.UnityAds, 0, "NA")

            // The reward is sent before didHide, so the delegate learns of the reward before the
            // ad is reported as closed.
            interstitialDelegate.didHide(TTPCustomNetworkTypes.UnityAds)
        }
    }

    companion object {
        private const val TAG: String = "TTPCustomRvUnityAdsImpl"
    }
}
