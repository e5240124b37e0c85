/*
 * Base for custom-waterfall ads that implements TTPAd: at construction it reads app info and
 * privacy settings from the service map, then keeps the ad network name and a per-ad list of
 * adapter responses. Mediation and A/B reporting getters always return "NA". Subclasses set the
 * network name through updateAdNetworkName and turn revenue values into TTPILRDData with
 * createILRDData.
 */
package com.privotec.adsmanager.customWaterfall

import android.util.Pair
import com.privotec.adsmanager.TTPAdmobRequestHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

abstract class TTPCustomWaterfallBaseAd(serviceMap: TTPServiceManager.ServiceMap) : TTPAd {

    /**
     * The type is non-null, so construction throws if the service map returns null for TTPAppInfo.
     */
    protected var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val mPrivacySettings: PrivacySettings? =
        serviceMap.getService(PrivacySettings::class.java)

    private var mAdNetwork: String = "internal-unknown"
    /**
     * getAdapterResponseInfo returns this same mutable list, so callers see entries that are added
     * later.
     */
    var adLoadedResponseInfo = mutableListOf<Pair<String, Long>>()

    protected var mRequestHandler: TTPAdmobRequestHandler = TTPAdmobRequestHandler()

    override fun getAdSourceInstanceId(): String {
        return "NA"
    }

    override fun getMediationAbTestName(): String {
        return "NA"
    }

    override fun getMediationGroupName(): String {
        return "NA"
    }

    override fun getAbTestVariantName(): String {
        return "NA"
    }

    override fun getAdapterResponseInfo(): MutableList<Pair<String, Long>> {
        return adLoadedResponseInfo
    }

    /**
     * A null name falls back to the same default the field starts with.
     */
    protected fun updateAdNetworkName(adNetworkName: String?) {
        mAdNetwork = adNetworkName ?: "internal-unknown"
    }

    override fun getAdNetwork(): String {
        return mAdNetwork
    }

    fun createILRDData(adValue: TTPCustomAdValue): TTPILRDData {
        return TTPILRDData(adValue.revenue, adValue.currency, adValue.precision)
    }

    /**
     * Open so that subclasses can supply their own log tag in place of the base one.
     */
    open fun getTag(): String {
        return TAG
    }

    companion object {
        private const val TAG = "TTPCustomWaterfallBaseAd"
    }
}
