/*
 * Wraps an AppLovin incentivized interstitial as one rewarded-video entry in a custom waterfall,
 * and is itself the listener for the SDK's load, display, click, playback and reward callbacks.
 * Load, display, click and hide events go to the interstitial delegate; only the reward goes to
 * the rv delegate. show() works only after load() has led to adReceived, and each successful load
 * allows one show. A verified reward amount is held until the ad is hidden, then paid out and
 * cleared.
 */
package com.privotec.adsmanager.customWaterfall.networks.applovin

import android.util.Log

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvDefinition
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo

class TTPAppLovinRvImpl: TTPCustomWaterfallRvDefinition, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener {

    /**
     * Set by adReceived and cleared by show, so one successful preload lets exactly one show call
     * reach the SDK.
     */
    private var isAdLoaded = false
    override var placementId: String
    override var cpmValue: Float = 0f
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate
    override var rvDelegate: TTPCustomWaterfallRvAdDelegate
    private var mAppInfo: TTPAppInfo
    private val rvAd: AppLovinIncentivizedInterstitial
    /**
     * Holds the amount from userRewardVerified until adHidden pays it out; null means there is
     * nothing to pay.
     */
    private var rewardAmount: Double? = null



    constructor(serviceMap: TTPServiceManager.ServiceMap, interstitialDelegate: TTPCustomWaterfallInterstitialDelegate, rvDelegate: TTPCustomWaterfallRvAdDelegate, providerData: TTPCustomProviderData) {
        this.interstitialDelegate = interstitialDelegate;
        this.rvDelegate = rvDelegate;
        placementId = providerData.placementId
        // A missing cpm becomes 0, which makes the ad value reported on display 0 as well.
        cpmValue = providerData.cpm ?: 0f
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        Log.d(TAG, "init::placementId = $placementId")
        // The SDK instance is taken from the application context of the activity held by the app
        // info service.
        rvAd = AppLovinIncentivizedInterstitial.create(placementId, AppLovinSdk.getInstance(mAppInfo.activity.applicationContext))




    }
    override fun load() {
        Log.d(TAG, "loadRv placementId=$placementId")
        rvAd.preload(this)
    }

    override fun show() {
        // With no loaded ad, the failure goes to the interstitial delegate, not the rv delegate.
        if (isAdLoaded){
            // Cleared before showing, so a second show without a new load reports a failure
            // instead.
            isAdLoaded = false
            rvAd.show(mAppInfo.activity.applicationContext, this, this, this, this)
        }
        else{
            interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.AppLovin,Error("applovin failed to show because there is no available rv"))
        }
    }

    override fun adReceived(ad: AppLovinAd?) {
        Log.d(TAG, "adReceived: placementId=$placementId")
        isAdLoaded = true
        interstitialDelegate.didLoad(TTPCustomNetworkTypes.AppLovin)
    }

    override fun failedToReceiveAd(code: Int) {
        Log.d(TAG, "failedToReceiveAd: placementId=$placementId, code=$code")
        interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.AppLovin,"applovin did fail to load with error code $code")
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        Log.d(TAG, "onAdShow: adValue = ${(cpmValue/1000f)}")
        // The cpm is a price per thousand impressions, so one impression is worth cpm/1000: a cpm
        // of 12.5 gives 0.0125 USD.
        val adValue = TTPCustomAdValue(cpmValue/1000f, "USD", TTPPrecisionType.publisherProvided.descritpion)
        interstitialDelegate.didDisplay(TTPCustomNetworkTypes.AppLovin, adValue)
    }

    override fun adHidden(ad: AppLovinAd?) {
        Log.d(TAG, "adHidden")
        // The amount is cut to a whole number by toInt, so 2.9 pays 2; the reward type is always
        // sent as "NA".
        rewardAmount?.let {
            rvDelegate.onRewardUser(TTPCustomNetworkTypes.AppLovin, it.toInt(), "NA")
        }
        // a verified reward is paid out only once
        rewardAmount = null

        // The reward is sent before didHide, so the rv delegate hears of it first.
        interstitialDelegate.didHide(TTPCustomNetworkTypes.AppLovin)
    }

    override fun adClicked(ad: AppLovinAd?) {
        Log.d(TAG, "adClicked")
        interstitialDelegate.didClick(TTPCustomNetworkTypes.AppLovin)
    }

    override fun videoPlaybackBegan(ad: AppLovinAd?) {
        Log.d(TAG, "videoPlaybackBegan")
    }

    override fun videoPlaybackEnded(ad: AppLovinAd?, percentPlayed: Double, fullyWatched: Boolean) {
        Log.d(TAG, "videoPlaybackEnded")
    }

    override fun userRewardVerified(ad: AppLovinAd?, params: MutableMap<String, String>?) {
        Log.d(TAG, "userRewardVerified $params")
        // Null params or a missing "amount" key leaves rewardAmount null, so adHidden pays
        // nothing.
        rewardAmount = params?.get("amount")?.toDouble()
    }

    /**
     * The over-quota, rejected and validation-failed callbacks only log and never set
     * rewardAmount, so no reward follows them.
     */
    override fun userOverQuota(ad: AppLovinAd?, params: MutableMap<String, String>?) {
        Log.d(TAG, "userOverQuota")
    }

    override fun userRewardRejected(ad: AppLovinAd?, params: MutableMap<String, String>?) {
        Log.d(TAG, "userRewardRejected")
    }

    override fun validationRequestFailed(ad: AppLovinAd?, code: Int) {
        Log.d(TAG, "validationRequestFailed")
    }

    companion object {
        private const val TAG = "TTPCustomRvAppLovinImpl"
    }

}
