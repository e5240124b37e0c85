/*
 * Starts the Yandex Mobile Ads SDK and reports the outcome through the base adapter's
 * onInitializationFinished callback. The report carries the Yandex network type, a success flag
 * and the latency from the start of this call to the SDK's completion callback. The latency meter
 * is started before initialize so that the measurement covers the whole SDK start-up.
 */
package com.privotec.adsmanager.customWaterfall.networks.yandex

import android.util.Log
import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomAdapterBase
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.yandex.mobile.ads.common.MobileAds

class TTPYandexImpl(var serviceMap: TTPServiceManager.ServiceMap): TTPCustomAdapterBase() {
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)

    fun initNetwork() {
        Log.d(TAG, "initNetwork:Yandex initializing...")
        this.latencyMeter.start()

        MobileAds.initialize(mAppInfo.activity.applicationContext) {
            Log.d(TAG, "initNetwork:Yandex initialization completed...")
            // The flag is always true because the completion lambda has no failure path. When
            // onInitializationFinished is null, the result is dropped.
            onInitializationFinished?.invoke(TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.Yandex,
                    true,
                    latencyMeter.endAndGetLatency()))
        }
    }

    companion object {
        private const val TAG = "TTPYandexImpl"
    }
}
