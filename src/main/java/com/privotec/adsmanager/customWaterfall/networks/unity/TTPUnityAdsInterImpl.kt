/*
 * Wraps one Unity Ads interstitial placement as a custom waterfall entry. load asks the SDK to
 * fetch the placement, and show plays it on the current activity. SDK events arrive on two private
 * listener objects and are forwarded to interstitialDelegate, always tagged UnityAds. The
 * placement id and eCPM are read from providerData once, at construction, so changing providerData
 * later does not change them. A show failure is reported through didFailToDisplay, and display,
 * click and hide each map to their own delegate call.
 */
package com.privotec.adsmanager.customWaterfall.networks.unity

import android.util.Log
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDefinition
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions

internal class TTPUnityAdsInterImpl(serviceMap: TTPServiceManager.ServiceMap,
                           override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
                           var providerData:TTPCustomProviderData
) : TTPCustomWaterfallInterstitialDefinition {

    override var placementId: String = providerData.placementId
    /**
     * A missing cpm becomes 0, so the impression value reported when a show starts is then 0 as
     * well.
     */
    override var cpmValue: Float = providerData.cpm ?: 0f
    private var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)

    override fun load() {
        Log.d(TAG, "loadInter placementId=$placementId")
        UnityAds.load(placementId, loadListener)
    }

    override fun show() {
        // Each show builds a fresh default UnityAdsShowOptions and fetches the activity from
        // TTPAppInfo at call time, not at construction.
        UnityAds.show(mAppInfo.getActivity(), placementId, UnityAdsShowOptions(), showListener)
    }

    init {
        Log.d(TAG, "init::placementId = $placementId")
    }

    private val loadListener = object : IUnityAdsLoadListener {
        // This placementId parameter shadows the class property and is used only in the log.
        override fun onUnityAdsAdLoaded(placementId: String) {
            Log.d(TAG, "onUnityAdsAdLoaded: placementId=$placementId")
            interstitialDelegate.didLoad(TTPCustomNetworkTypes.UnityAds)
        }

        override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
            Log.d(TAG, "onUnityAdsFailedToLoad: placementId=$placementId message=$message")
            interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.UnityAds, message)
        }
    }

    private val showListener = object : IUnityAdsShowListener {
        override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
            Log.e(TAG, "onUnityAdsShowFailure: $message")
            // The SDK error code is dropped, and the message is wrapped in an Error so the
            // delegate receives a throwable.
            interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.UnityAds, Error(message))
        }

        override fun onUnityAdsShowStart(placementId: String) {
            // eCPM is a price per thousand impressions, so dividing by 1000 gives the value of one
            // impression. For example, a cpm of 2.5 yields 0.0025 USD, marked as
            // publisher-provided precision.
            Log.d(TAG, "onUnityAdsShowStart cpmValue = ${cpmValue/1000f}")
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
            // didHide is sent for every completion state, whether the ad was watched to the end or
            // skipped.
            interstitialDelegate.didHide(TTPCustomNetworkTypes.UnityAds)
        }
    }

    companion object {
        private const val TAG: String = "TTPCustomInterUnityAdsImpl"
    }
}
