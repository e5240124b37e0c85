/*
 * Gives a rewarded-interstitial ad type built on the interstitial base that always reports not
 * loaded and whose show does nothing.
 */
package com.privotec.adsmanager.customWaterfall.adtypes

import android.app.Activity
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

class TTPCustomRewardedInterstitialAdImpl : TTPCustomInterstitialAdImpl, TTPRewardedAd {

    constructor(serviceMap: TTPServiceManager.ServiceMap) : super(serviceMap)

    override fun getTag(): String {
        return "TTPCustomRewardedInterstitialAdImpl"
    }
    override fun isLoaded(): Boolean {
        return false
    }

    /**
     * The body is empty, so the listener passed here never receives any callback.
     */
    override fun show(activity: Activity?, listener: TTPRewardedAdsListener) {
    }
}
