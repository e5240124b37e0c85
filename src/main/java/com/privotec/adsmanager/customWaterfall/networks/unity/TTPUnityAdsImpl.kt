/*
 * Starts the Unity Ads SDK for the custom waterfall. It reports the outcome as a status tagged
 * UnityAds through the inherited onInitializationFinished callback. initNetwork reads the game id
 * from the additionalConfig configuration and then either starts the SDK, passing this object as
 * its listener, or reports failure at once. The SDK then calls onInitializationComplete or
 * onInitializationFailed, and each builds the status with the latency taken from the inherited
 * latencyMeter. If no callback is set, the outcome is only logged.
 */
package com.privotec.adsmanager.customWaterfall.networks.unity

import android.util.Log
import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomAdapterBase
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

internal class TTPUnityAdsImpl (var serviceMap: TTPServiceManager.ServiceMap): TTPCustomAdapterBase(), IUnityAdsInitializationListener {

    private var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)

    fun initNetwork() {
        val additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        val gameId = additionalConfig.optString("unityGameId")

        // A null id and an empty id both take the failure branch, so the SDK is never started
        // without a game id.
        if (!gameId.isNullOrEmpty()) {
            Log.d(TAG,"initNetwork:UnityAds initializing...")
            // The meter starts before initialize, so the latency reported by either listener
            // callback covers the whole SDK start-up.
            latencyMeter.start()
            UnityAds.initialize(mAppInfo.getActivity().applicationContext, gameId, this)
        }
        else {
            Log.d(TAG,"initNetwork:unityGameId is nill or empty, unity will not be initalized")
            this.onInitializationFinished?.invoke(
                TTPCustomAdapterInitializationStatus(
                    network = TTPCustomNetworkTypes.UnityAds,
                    status = false,
                    latency = latencyMeter.endAndGetLatency()
                )
            )
        }
    }

    override fun onInitializationComplete() {
        Log.d(TAG,"initNetwork:initialization completed")
        // The latency here is measured from the start() call in initNetwork.
        this.onInitializationFinished?.invoke(
            TTPCustomAdapterInitializationStatus(
            network = TTPCustomNetworkTypes.UnityAds,
                status = true,
                latency = latencyMeter.endAndGetLatency()
            )
        )
    }

    /**
     * The error code is ignored: only the message is logged, and the status carries nothing but
     * status = false.
     */
    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
        Log.d(TAG,"initNetwork:initializing failed with error=$message")
        this.onInitializationFinished?.invoke(
            TTPCustomAdapterInitializationStatus(
            network = TTPCustomNetworkTypes.UnityAds,
                status = false,
                latency = latencyMeter.endAndGetLatency()
            )
        )
    }

    companion object {
        private const val TAG: String = "TTPUnityAdsImpl"
    }
}
