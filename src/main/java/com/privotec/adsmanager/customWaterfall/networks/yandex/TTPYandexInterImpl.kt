/*
 * Wraps one Yandex interstitial placement for the custom waterfall and turns the SDK's load and
 * show callbacks into calls on the interstitial delegate. One loader is built at construction and
 * reused by every load. A successful load stores the ad, and show attaches an event listener to
 * that stored ad and presents it on the app's activity. After a dismissal or a show failure the
 * stored ad is cleared, so each show needs a fresh load before it.
 */
package com.privotec.adsmanager.customWaterfall.networks.yandex

import android.util.Log
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDefinition
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

class TTPYandexInterImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
    var providerData: TTPCustomProviderData): TTPCustomWaterfallInterstitialDefinition {
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * A missing cpm from the provider data becomes 0, and shown ads then report zero revenue.
     */
    override var cpmValue: Float = providerData.cpm ?: 0.0f
    override var placementId: String = providerData.placementId
    private var interstitialAdLoader: InterstitialAdLoader? = null
    /**
     * Set only by onAdLoaded and cleared after a dismissal or a show failure; null means there is
     * nothing to show.
     */
    private var interstitialAd: InterstitialAd? = null

    init {
        Log.d(TAG, "init::placementId = $placementId")
        // The loader is built against the application context, and its load listener is registered
        // once here, so later load calls only issue requests.
        interstitialAdLoader = InterstitialAdLoader(mAppInfo.activity.applicationContext)
            .apply {
                setAdLoadListener(object : InterstitialAdLoadListener {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.d(TAG, "onAdLoaded: placementId=${placementId}")
                        // A later successful load overwrites any ad still held here.
                        interstitialAd = ad
                        interstitialDelegate.didLoad(TTPCustomNetworkTypes.Yandex)
                    }

                    override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                        Log.d(TAG, "onAdFailedToLoad: placementId=${placementId} message=${adRequestError.description}")
                        interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.Yandex, adRequestError.description)
                    }
                })
            }
    }

    override fun load() {
        Log.d(TAG, "loadInter placementId=${placementId}")
        val adRequestConfiguration: AdRequestConfiguration = AdRequestConfiguration.Builder(placementId).build()
        // Results arrive asynchronously through the listener registered in init, as didLoad or
        // didFailedToLoad.
        interstitialAdLoader?.loadAd(adRequestConfiguration)
    }

    override fun show() {
        // When no ad is held, show does nothing and no delegate callback fires. The event listener
        // is attached before show is called so that every event from this presentation reaches it.
        interstitialAd?.apply {
            setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() {
                    Log.d(TAG, "onAdShown cpmValue = ${cpmValue / 1000.0f}")

                    // The cpm is divided by 1000 to give the revenue of one impression in USD; for
                    // example, a cpm of 2.5 is reported as 0.0025.
                    val adData = TTPCustomAdValue(
                        cpmValue / 1000.0f,
                        "USD",
                        TTPPrecisionType.publisherProvided.descritpion)

                    interstitialDelegate.didDisplay(TTPCustomNetworkTypes.Yandex, adData)
                }

                override fun onAdFailedToShow(adError: AdError) {
                    // Detaching the listener and dropping the ad makes a repeated show a no-op
                    // until the next load succeeds.
                    interstitialAd?.apply {
                        setAdEventListener(null)
                    }
                    interstitialAd = null

                    Log.e(TAG, "onAdFailedToShow: ${adError.description}")
                    interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.Yandex, Error(adError.description))
                }

                override fun onAdDismissed() {
                    interstitialAd?.apply {
                        setAdEventListener(null)
                    }

                    interstitialAd = null
                    Log.d(TAG, "onAdDismissed")
                    interstitialDelegate.didHide(TTPCustomNetworkTypes.Yandex)
                }

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked")
                    interstitialDelegate.didClick(TTPCustomNetworkTypes.Yandex)
                }

                // Only logged; revenue is reported from onAdShown instead.
                override fun onAdImpression(impressionData: ImpressionData?) {
                    Log.d(TAG, "onAdImpression")
                }

            })

            show(mAppInfo.activity)
        }
    }

    companion object {
        private const val TAG = "TTPCustomInterYandexImpl"
    }
}
