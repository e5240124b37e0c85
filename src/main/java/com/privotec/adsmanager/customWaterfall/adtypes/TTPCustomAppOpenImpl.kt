/*
 * Reuses the interstitial waterfall base only for construction. show and loadAd do nothing and
 * isLoaded always returns false, so this app-open ad never loads or displays.
 */
package com.privotec.adsmanager.customWaterfall.adtypes

import android.app.Activity

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd

class TTPCustomAppOpenImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPCustomInterstitialAdImpl(serviceMap), TTPAppOpenAd {

    override fun show(activity: Activity) {

    }

    override fun getTag(): String {
        return "TTPCustomAppOpenImpl"
    }

    override fun loadAd(activity: Activity, key: String) {

    }

    override fun isLoaded(): Boolean {
        return false
    }

}
