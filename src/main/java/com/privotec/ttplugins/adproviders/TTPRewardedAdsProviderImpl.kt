/*
 * Construction makes this object the rewarded ad's only listener route, and each ad callback is
 * relayed to the TTPInterstitialsListener by the ad's network name. Both listeners start null, and
 * callbacks that arrive before setListener are dropped. The reward listener is never called here;
 * it is handed to the ad on each show. Revenue data passes through TTPImpressionHandler, typed
 * REWARDED, which logs it before the listener hears of it.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import org.json.JSONObject

/**
 * One rewarded ad of the ads manager, for one location: turns the ad's calls into the listener's.
 */
class TTPRewardedAdsProviderImpl(serviceMap: TTPServiceManager.ServiceMap, private val mRewardedAd: TTPRewardedAd) :
    TTPRewardedAdsProvider, TTPInterstitialAdListener {
    /**
     * TTPAppInfo must be registered before any provider is created; its Activity is the one every
     * show uses.
     */
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val mImpressionHandler = TTPImpressionHandler(serviceMap, TTPAdType.REWARDED)
    private var mListener: TTPInterstitialsListener? = null
    private var mRewardListener: TTPRewardedAdsListener? = null

    init {
        mRewardedAd.setAdListener(this)
    }

    override fun setListener(listener: TTPInterstitialsListener) {
        mListener = listener
    }

    override fun setListener(listener: TTPRewardedAdsListener) {
        mRewardListener = listener
    }

    override fun loaded(): Boolean {
        return mRewardedAd.isLoaded()
    }

    override fun show(location: String?) {
        // The reward listener passed is whichever one is set at this call, null if none was set.
        mRewardedAd.show(mAppInfo.activity, mRewardListener)
    }

    override fun loadAd(key: String) {
        mRewardedAd.loadAd(key)
    }

    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mRewardedAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        // The event is built without revenue data, so it holds only ad_format and ad_source.
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mRewardedAd.adNetwork)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?) {
        mListener?.onAdLoaded(ad.adNetwork)
        // Revenue is forwarded only when the ad supplied some, and always after the loaded
        // callback.
        revenue?.let { mListener?.onAdRevenueReceived(it) }
    }

    override fun onFailedToLoad(ad: TTPAd, errorMsg: String?) {
        // A null error becomes "no message", so the listener always gets text.
        mListener?.onAdFailedToLoad(ad.adNetwork, errorMsg ?: "no message")
    }

    override fun onShown(ad: TTPAd) {
        mListener?.onAdShown(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        mListener?.onAdClosed(ad.adNetwork)
    }

    override fun onImpression(ad: TTPAd) {
        mListener?.onAdImpression(ad.adNetwork)
    }

    override fun onClick(ad: TTPAd) {
        mListener?.onAdClicked(ad.adNetwork)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrd: TTPILRDData) {
        // The impression is logged to Analytics first; then the host-format ILRD parameters go to
        // the listener.
        mImpressionHandler.handleImpression(ad, ilrd)
        mListener?.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrd, ad.adNetwork))
    }

    override fun onShowFailed(errorMsg: String?) {
        mListener?.onAdFailedToShow(errorMsg ?: "no message")
    }
}
