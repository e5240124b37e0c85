/*
 * Starts the AppLovin SDK once and measures how long initialization takes. It reports the result
 * through the inherited onInitializationFinished callback as a status tagged AppLovin.
 */
package com.privotec.adsmanager.customWaterfall.networks.applovin

import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomAdapterBase
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo

class TTPAppLovinImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPCustomAdapterBase() {
    private var mAppInfo: TTPAppInfo

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    }

    fun initNetwork() {
        Log.d(TAG, "initNetwork")
        // The latency measured here runs from this call until the SDK's completion callback below
        // reads it.
        latencyMeter.start()
        // Verbose logging is set on the instance obtained from the activity, while the next line
        // initializes the instance obtained from the application context.
        AppLovinSdk.getInstance(mAppInfo.activity).settings.isVerboseLogging = true
        val appLovinSdk = AppLovinSdk.getInstance(mAppInfo.activity.applicationContext)
        appLovinSdk.initializeSdk { config ->
            Log.d(TAG, "initNetwork:initialization completed")
            // The success flag is always true because this is the only completion path. If
            // onInitializationFinished is unset, the status is dropped.
            onInitializationFinished?.invoke(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.AppLovin,
                    true,
                    latencyMeter.endAndGetLatency()
                )
            )
        }
    }

    companion object {
        private const val TAG = "TTPAppLovinImpl"
    }
}
