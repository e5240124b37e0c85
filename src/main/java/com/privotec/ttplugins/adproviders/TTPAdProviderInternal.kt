package com.privotec.ttplugins.adproviders

import android.util.Pair
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * What the ad providers report through: analytics events, and the debug events of a load.
 */
interface TTPAdProviderInternal {
    fun logAnalytics(eventName: String, params: JSONObject?)

    fun sendAdLoadedInfo(adType: TTPAdType, adapterResponseInfo: List<Pair<String, Long>>)

    fun sendAdReadyEvent(success: Boolean, adNetwork: String, adType: TTPAdType, ad: TTPAd, revenue: Double?, errorMsg: String? = null)

    fun sendAdRequestEvent(adType: TTPAdType)
}
