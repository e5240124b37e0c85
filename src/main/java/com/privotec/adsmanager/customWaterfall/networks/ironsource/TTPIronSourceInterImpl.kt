/*
 * Wraps one IronSource demand-only interstitial placement as a custom-waterfall interstitial.
 * load() and show() call the SDK with the placement id. The SDK events reach this object through
 * TTPIronSourceImpl's routing, which needs this object added as an inter subscriber under the same
 * id. Each event is then passed to interstitialDelegate as a load, display, click or hide result
 * tagged with the IronSource network type.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDefinition
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo

class TTPIronSourceInterImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
    providerData: TTPCustomProviderData
) :
    TTPCustomWaterfallInterstitialDefinition, TTPIronSourceInterListener {

    /**
     * When the provider data carries no CPM, the value is 0, so displays report an ad value of 0.
     */
    override var cpmValue = providerData.cpm ?: 0.0F
    override var placementId: String = providerData.placementId

    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)


    companion object {
        private const val TAG = "TTPCustomInterIronSourceImpl"
    }

    init {
        Log.d(TAG, "setup: placementId = $placementId")
    }

    override fun load() {
        Log.d(TAG, "loadInter placementId=${placementId}")
        IronSource.loadISDemandOnlyInterstitial(mAppInfo.activity, placementId)
    }

    /**
     * When the SDK reports the placement is not ready, no show is attempted and the delegate gets
     * an immediate display failure.
     */
    override fun show() {
        if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
            IronSource.showISDemandOnlyInterstitial(placementId)
        } else {
            interstitialDelegate.didFailToDisplay(
                TTPCustomNetworkTypes.IronSource,
                Error("Interstitial is not ready"))
        }
    }

    override fun onInterstitialAdReady(adPlacementId: String?) {
        Log.d(TAG, "onInterstitialAdReady: placementId=$placementId adPlacementId=$adPlacementId")
        interstitialDelegate.didLoad(TTPCustomNetworkTypes.IronSource)
    }

    /**
     * The SDK's error message is forwarded, or "error" when the error or its message is null.
     */
    override fun onInterstitialAdLoadFailed(adPlacementId: String?, error: IronSourceError?) {
        Log.d(TAG, "onInterstitialAdLoadFailed: placementId=$placementId, adPlacementId=$adPlacementId and message = ${error?.errorMessage}")
        interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.IronSource, error?.errorMessage ?: "error")
    }

    override fun onInterstitialAdOpened(adPlacementId: String?) {
        // CPM is the price per thousand impressions, so one display is worth cpmValue/1000. For
        // example, a CPM of 2.5 gives 0.0025 USD.
        Log.d(TAG, "onInterstitialAdOpened: adValue = ${cpmValue/1000}")
        interstitialDelegate.didDisplay(TTPCustomNetworkTypes.IronSource,TTPCustomAdValue(cpmValue/1000, "USD", TTPPrecisionType.publisherProvided.descritpion))
    }

    override fun onInterstitialAdShowFailed(adPlacementId: String?, error: IronSourceError?) {
        Log.e(TAG, "onInterstitialAdShowFailed: $adPlacementId")
        interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.IronSource, Error(adPlacementId))

    }

    override fun onInterstitialAdClicked(adPlacementId: String?) {
        Log.d(TAG, "onInterstitialAdClicked")
        interstitialDelegate.didClick(TTPCustomNetworkTypes.IronSource)
    }

    override fun onInterstitialAdClosed(adPlacementId: String?) {
        Log.d(TAG, "onInterstitialAdClosed")
        interstitialDelegate.didHide(TTPCustomNetworkTypes.IronSource)
    }
}
