/*
 * Supplies a banner whose load, listener and lifecycle calls do nothing, and which never reports
 * itself loaded. Its one working path measures the full display width and asks the Google Mobile
 * Ads SDK for an anchored adaptive banner size for the current orientation. Both that path and
 * getAdView depend on mAppInfo holding a live activity.
 */
package com.privotec.adsmanager.customWaterfall.adtypes

import android.util.DisplayMetrics
import android.util.Pair
import android.view.View

import com.google.android.gms.ads.AdSize
import com.privotec.adsmanager.customWaterfall.TTPCustomWaterfallBaseAd
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener

class TTPCustomBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPCustomWaterfallBaseAd(serviceMap), TTPBannerAd {

    override fun loadAd(key: String) {

    }

    override fun getAdView(): View {
        // Returns a new empty View on every call. It is built from the application context rather
        // than the activity.
        return View(mAppInfo.activity.applicationContext)
    }

    override fun setAdUnitId(adUnitId: String) {

    }

    override fun setAdSize(adSize: TTPAdSize) {

    }

    override fun setListener(listener: TTPBannerAdListener) {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun getTag(): String {
        return "TTPCustomBannerAdImpl"
    }

    override fun isLoaded(): Boolean {
        return false
    }

    override fun getAdaptiveBannerSize(): Pair<Int,Int> {
        val size = calculateAdaptiveBannerSize()
        return Pair(size.width,size.height)
    }

    private fun calculateAdaptiveBannerSize():AdSize {
        val outMetrics: DisplayMetrics = DisplayMetrics()
        // Real metrics include the system bar areas, so the width is the whole screen. Example:
        // 1080 px at density 2.75 gives 392.7, which is truncated to 392 dp.
        mAppInfo.activity.windowManager.defaultDisplay.getRealMetrics(outMetrics)
        val adWidth = (outMetrics.widthPixels / outMetrics.density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppInfo.activity.applicationContext, adWidth)
    }

    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    override fun notifyShow() {

    }

    override fun notifyHide() {

    }

}
