/*
 * Construction reads Analytics and the ads manager from the service map once, so TTPAdsManager
 * must already be registered; Analytics may be absent, and then every log call is skipped. Each
 * call to getNewRewardedAdsProvider makes the ads manager build a new rewarded ad, so providers
 * never share an ad. The three debug senders all go through logDebugEvent, which checks the debug
 * flag on each event, so turning it on or off takes effect at once.
 */
package com.privotec.ttplugins.adproviders

import android.util.Pair
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The ad provider over the ads manager: registers the banners provider, hands out one rewarded ads
 * provider per location, and logs through the host's Analytics when it has one (the debug events
 * only when it asks for them).
 */
class TTPAdProviderImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdProvider, TTPAdProviderInternal {
    private val mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)
    /**
     * The non-null type means construction fails with a NullPointerException when no TTPAdsManager
     * is in the map.
     */
    private val mAdsManager: TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java)

    init {
        // Field initialisers run before this init block, so both fields are set before
        // AdmobBannersProvider receives this object.
        serviceMap.addService(TTPBannersAdProvider::class.java, AdmobBannersProvider(serviceMap, this))
    }

    override fun getNewRewardedAdsProvider(): TTPRewardedAdsProvider {
        return TTPRewardedAdsProviderImpl(serviceMap, mAdsManager.getRewardedAd())
    }

    override fun shouldCacheOnAppResume(): Boolean {
        return true
    }

    override fun canCacheWithoutInternet(): Boolean {
        return false
    }

    override fun canShowWithoutInternet(): Boolean {
        return false
    }

    override fun logAnalytics(eventName: String, params: JSONObject?) {
        // TTPImpressionHandler passes the same ANALYTICS_TARGETS and the same trailing false,
        // true, so both kinds of event are logged alike.
        mAnalytics?.logEvent(TTPImpressionHandler.ANALYTICS_TARGETS, eventName, params, false, true)
    }

    private fun logDebugEvent(eventName: String, params: JSONObject) {
        // The comparison with true treats a missing Analytics the same as debug events being off.
        if (mAnalytics?.isDebugEvents == true) {
            logAnalytics(eventName, params)
        }
    }

    override fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: List<Pair<String, Long>>) {
        val adapters = JSONArray()
        // Example: one pair ("a", 120) for a REWARDED load gives
        // {"adType":"REWARDED","adapters":[{"adapter":"a","latency":120}]}.
        adapterResponseInfo.forEach { adapters.put(JSONObject().put("adapter", it.first).put("latency", it.second)) }
        logDebugEvent("Ad Loaded Info", JSONObject().put("adType", adType.name).put("adapters", adapters))
    }

    override fun sendAdReadyEvent(success: Boolean, adNetwork: String, adType: TTPAdType, ad: TTPAd, revenue: Double?, errorMsg: String?) {
        // The ad itself is not put in the event. A null revenue or errorMsg drops that key,
        // because JSONObject.put with a null value removes the mapping.
        logDebugEvent("Ad Ready", JSONObject().put("success", success).put("adNetwork", adNetwork)
            .put("adType", adType.name).put("revenue", revenue).put("errorMsg", errorMsg))
    }

    override fun sendAdRequestEvent(adType: TTPAdType) {
        logDebugEvent("Ad Request", JSONObject().put("adType", adType.name))
    }
}
