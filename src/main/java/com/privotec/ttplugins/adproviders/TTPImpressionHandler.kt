/*
 * Each handler is built for one ad type, and its name tags every JSON object the handler makes. It
 * builds the parameters of the show event, of the impression event and of the ILRD message for the
 * host. handleImpression sends the impression event through Analytics; nothing is sent when the
 * host registered none.
 */
package com.privotec.ttplugins.adproviders

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import org.json.JSONObject

/**
 * Describes an ad type's shows and impressions, and logs an impression's revenue through the host's
 * Analytics when it has one.
 */
class TTPImpressionHandler(serviceMap: TTPServiceManager.ServiceMap, private val adType: TTPAdType) {
    private val mAnalytics: Analytics? = serviceMap.getService(Analytics::class.java)

    fun getAdShowEventParameters(ad: TTPAd): JSONObject {
        // Any of these ad fields that is null leaves its key out, since JSONObject.put with null
        // removes the mapping.
        return JSONObject().put("adType", adType.name)
            .put("adNetwork", ad.adNetwork)
            .put("adSourceInstanceId", ad.adSourceInstanceId)
            .put("mediationGroupName", ad.mediationGroupName)
            .put("mediationAbTestName", ad.mediationAbTestName)
            .put("abTestVariantName", ad.abTestVariantName)
    }

    /**
     * With a null ilrd only ad_format and ad_source are set, as when the rewarded provider builds
     * the event before any revenue data.
     */
    fun createFirebaseCustomAdImpressionEvent(ilrd: TTPILRDData?, adNetwork: String?): JSONObject {
        val params = JSONObject().put("ad_format", adType.name).put("ad_source", adNetwork)
        ilrd?.let { params.put("value", it.revenue.toDouble()).put("currency", it.currency) }
        return params
    }

    fun handleImpression(ad: TTPAd, ilrd: TTPILRDData) {
        mAnalytics?.logEvent(ANALYTICS_TARGETS, "custom_ad_impression", createFirebaseCustomAdImpressionEvent(ilrd, ad.adNetwork), false, true)
    }

    fun createILRDParametersForUnity(ilrd: TTPILRDData, adNetwork: String?): JSONObject {
        return JSONObject().put("adType", adType.name)
            .put("network", adNetwork)
            .put("revenue", ilrd.revenue.toDouble())
            .put("currency", ilrd.currency)
            .put("precision", ilrd.precision)
    }

    companion object {
        /**
         * This is the targets argument of every logEvent call in the ad providers.
         */
        const val ANALYTICS_TARGETS = 1
    }
}
