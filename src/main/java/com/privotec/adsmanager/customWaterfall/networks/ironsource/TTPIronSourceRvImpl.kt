/*
 * Adapts one IronSource demand-only rewarded video placement to the custom waterfall. load and
 * show call IronSource's static API with the configured placement id. IronSource results come back
 * through the listener methods and are forwarded to the delegates. Load, display, click, close and
 * failure events go to interstitialDelegate, and only the reward goes to rvDelegate. The cpm from
 * providerData is kept so that each impression can be priced when the ad opens, and show only
 * plays an ad once IronSource reports one as available.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvDefinition
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo

class TTPIronSourceRvImpl(serviceMap: TTPServiceManager.ServiceMap, override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
                          override var rvDelegate: TTPCustomWaterfallRvAdDelegate, providerData :TTPCustomProviderData): TTPCustomWaterfallRvDefinition, TTPIronSourceRvListener{

    /**
     * Fetched from the service map at construction; its activity is handed to IronSource on every
     * load.
     */
    private var mAppInfo: TTPAppInfo

    override var cpmValue: Float
    override var placementId: String

    init {
        // A missing cpm becomes 0, so opened ads are then reported with a value of 0.
        cpmValue = providerData.cpm ?: 0.0f
        placementId = providerData.placementId
        // The non-null type throws if the service map has no TTPAppInfo, so construction needs
        // that service registered first.
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        Log.d(TAG, "setup: placementId = $placementId")
    }

    companion object {
        private const val TAG = "TTPCustomRvIronSourceImpl"
    }

    override fun load() {
        Log.d(TAG, "loadRv placementId=$placementId")
        IronSource.loadISDemandOnlyRewardedVideo(mAppInfo.activity, placementId)
    }

    override fun show() {
        // Checking availability first means a show before a finished load reports a display
        // failure instead of calling into IronSource.
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
            IronSource.showISDemandOnlyRewardedVideo(placementId)
        } else {
            interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.IronSource, Error("RV is not ready"))
        }
    }

    override fun onRewardedVideoAdLoadSuccess(adPlacementId: String?) {
        Log.d(TAG, "onRewardedVideoAdLoadSuccess: placementId=$placementId adPlacementId=$adPlacementId")
        interstitialDelegate.didLoad(TTPCustomNetworkTypes.IronSource)
    }

    override fun onRewardedVideoAdLoadFailed(adPlacementId: String?, error: IronSourceError?) {
        Log.d(TAG, "onRewardedVideoAdLoadFailed: placementId=$placementId adPlacementId=$adPlacementId and message = ${error?.errorMessage}")
        // The failure is reported with the callback's first argument, or "error" when it is null;
        // the IronSourceError is only logged.
        interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.IronSource, adPlacementId ?: "error")
    }

    override fun onRewardedVideoAdOpened(adPlacementId: String?) {
        Log.d(TAG, "onRewardedVideoAdOpened: adValue = ${(cpmValue)/1000.0f}")
        // cpm is a price per thousand impressions, so one impression is worth cpm/1000; e.g. cpm
        // 5.0 is reported as 0.005 USD, marked as publisher-provided precision.
        val adValue = TTPCustomAdValue((cpmValue)/1000.0f, "USD", TTPPrecisionType.publisherProvided.descritpion)
        interstitialDelegate.didDisplay(TTPCustomNetworkTypes.IronSource, adValue)
    }

    override fun onRewardedVideoAdShowFailed(adPlacementId: String?, error: IronSourceError?) {
        Log.e(TAG, "onRewardedVideoAdShowFailed: $adPlacementId")
        // Unlike a show attempted before the ad is available, this failure comes from IronSource
        // after showing was requested.
        interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.IronSource, Error(adPlacementId ?: "error"))
    }

    override fun onRewardedVideoAdClicked(adPlacementId: String?) {
        Log.d(TAG, "onRewardedVideoAdClicked")
        interstitialDelegate.didClick(TTPCustomNetworkTypes.IronSource)
    }

    override fun onRewardedVideoAdRewarded(adPlacementId: String?) {
        Log.d(TAG, "onRewardedVideoAdRewarded")
        // Reward amount and name are always 0 and "NA"; nothing is read from the callback
        // argument.
        rvDelegate.onRewardUser(TTPCustomNetworkTypes.IronSource, 0, "NA")
    }

    override fun onRewardedVideoAdClosed(adPlacementId: String?) {
        Log.d(TAG, "onRewardedVideoAdClosed")
        // Closing is reported as a hide on interstitialDelegate, the same delegate that received
        // didDisplay when the ad opened.
        interstitialDelegate.didHide(TTPCustomNetworkTypes.IronSource)
    }
}
