/*
 * Wraps one AppLovin zone as an interstitial waterfall entry. The constructor builds a single
 * display dialog and registers this object for its display, click and playback events. load
 * fetches an ad for placementId and caches it. show renders the cached ad or reports a display
 * failure. The SDK events are turned into delegate calls tagged AppLovin, and the reported value
 * comes from the configured cpm rather than from the network.
 */
package com.privotec.adsmanager.customWaterfall.networks.applovin

import android.util.Log
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDefinition
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo

class TTPAppLovinInterImpl : TTPCustomWaterfallInterstitialDefinition, AppLovinAdDisplayListener,
    AppLovinAdClickListener, AppLovinAdVideoPlaybackListener {
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate
    override var cpmValue: Float
    override var placementId: String

    private val mAppInfo: TTPAppInfo
    /**
     * Set by a successful load and cleared by show, which reads it to decide between rendering and
     * reporting failure, so a loaded ad is rendered once.
     */
    private var loadedAd: AppLovinAd? = null

    private var interstitialAd: AppLovinInterstitialAdDialog

    constructor(
        serviceMap: TTPServiceManager.ServiceMap,
        interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
        providerData: TTPCustomProviderData
    ) {
        this.interstitialDelegate = interstitialDelegate
        // A missing cpm becomes 0, so every displayed ad from this entry then reports a value of
        // 0.
        this.cpmValue = providerData.cpm ?: 0.0f
        this.placementId = providerData.placementId
        Log.d(TAG, "init::placementId = $placementId")
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)

        // The dialog is created once per instance with the application context. The listeners are
        // registered here so every later showAndRender reports back to this object.
        val appLovinInterstitialAd = AppLovinInterstitialAd.create(
            AppLovinSdk.getInstance(mAppInfo.activity.applicationContext),
            mAppInfo.activity.applicationContext
        )
        interstitialAd = appLovinInterstitialAd
        appLovinInterstitialAd.setAdDisplayListener(this)
        appLovinInterstitialAd.setAdClickListener(this)
        appLovinInterstitialAd.setAdVideoPlaybackListener(this)
    }

    override fun load() {
        Log.d(TAG, "loadInter placementId=$placementId")
        // placementId is used as the AppLovin zone id, and the result arrives asynchronously
        // through the anonymous listener.
        AppLovinSdk.getInstance(mAppInfo.activity.applicationContext).adService.loadNextAdForZoneId(
            placementId,
            object : AppLovinAdLoadListener {
                override fun adReceived(ad: AppLovinAd) {
                    Log.d(TAG, "onAdLoaded: placementId=$placementId")
                    // The ad is cached before the delegate is notified, so a show triggered from
                    // didLoad already finds it.
                    loadedAd = ad
                    interstitialDelegate.didLoad(TTPCustomNetworkTypes.AppLovin)
                }

                override fun failedToReceiveAd(errorCode: Int) {
                    Log.d(TAG, "onAdLoadFailed: placementI=$placementId, errorCode=$errorCode")
                    // The numeric AppLovin code is passed on only as part of a text message.
                    interstitialDelegate.didFailedToLoad(
                        TTPCustomNetworkTypes.AppLovin,
                        "error with code $errorCode"
                    )
                }
            })
    }

    /**
     * With no cached ad, the failure is reported to the delegate synchronously instead of throwing
     * an exception.
     */
    override fun show() {
        loadedAd?.let { ad ->
            loadedAd = null
            interstitialAd.showAndRender(ad)
        } ?: kotlin.run {
            interstitialDelegate.didFailToDisplay(
                TTPCustomNetworkTypes.AppLovin,
                Error("applovin failed to show because there is no available inter")
            )
        }
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        // cpm is a price per thousand impressions, so dividing by 1000 gives the value of one
        // impression: a cpm of 5.0 reports 0.005 USD.
        Log.d(TAG, "onAdShow: adValue = " + cpmValue / 1000f)
        val adValue = TTPCustomAdValue(
            cpmValue / 1000f,
            "USD",
            TTPPrecisionType.publisherProvided.descritpion
        )
        interstitialDelegate.didDisplay(TTPCustomNetworkTypes.AppLovin, adValue)
    }

    override fun adHidden(ad: AppLovinAd?) {
        Log.d(TAG, "adHidden")
        interstitialDelegate.didHide(TTPCustomNetworkTypes.AppLovin)
    }

    override fun adClicked(ad: AppLovinAd?) {
        Log.d(TAG, "adClicked")
        interstitialDelegate.didClick(TTPCustomNetworkTypes.AppLovin)
    }

    /**
     * The playback callbacks are required by the listener interface and only log here; they never
     * reach the delegate.
     */
    override fun videoPlaybackBegan(ad: AppLovinAd?) {
        Log.d(TAG, "videoPlaybackBegan")
    }

    override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
        Log.d(TAG,"videoPlaybackEnded")
    }

    companion object {
        /**
         * This tag string differs from the class name, so log filters must use this text.
         */
        private const val TAG = "TTPCustomInterAppLovinImpl"
    }
}
