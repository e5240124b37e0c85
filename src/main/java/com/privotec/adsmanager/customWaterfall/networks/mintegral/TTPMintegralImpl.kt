/*
 * Initializes the Mintegral SDK from credentials in the app configuration and reports the outcome
 * once through the base class's onInitializationFinished callback. initNetwork reads
 * mintegralAppId and mintegralApiKey from the "additionalConfig" section. If either is empty, it
 * reports failure at once without touching the SDK. Otherwise it starts the latency meter, builds
 * the SDK configuration map and runs SDK init on the activity's UI thread, and the SDK listener
 * then reports success or failure with the measured latency. The service map must hold TTPAppInfo
 * at construction and TTPConfiguration by the time initNetwork runs.
 */
package com.privotec.adsmanager.customWaterfall.networks.mintegral

import android.util.Log
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomAdapterBase
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration

class TTPMintegralImpl : TTPCustomAdapterBase {

    /**
     * Kept so initNetwork can look up TTPConfiguration later, not only at construction.
     */
    var serviceMap: TTPServiceManager.ServiceMap
    /**
     * Supplies the activity whose UI thread runs init and whose application context is passed to
     * the SDK.
     */
    private var mAppInfo: TTPAppInfo


    companion object {
        private const val TAG = "TTPMintegralImpl"
    }

    constructor(serviceMap: TTPServiceManager.ServiceMap) {
        this.serviceMap = serviceMap
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    }

    fun initNetwork(){
        val configuration = serviceMap.getService(TTPConfiguration::class.java)

        // Accessing the "additionalConfig" object within the "configuration" object
        val configurationNetwork = configuration.getConfiguration("additionalConfig")
        val APP_ID: String = configurationNetwork!!.optString("mintegralAppId")
        val APP_KEY: String = configurationNetwork.optString("mintegralApiKey")
        // An empty credential means the SDK is never initialized, but the callback still fires
        // with success false, so the caller is not left waiting.
        if (APP_ID.isNullOrEmpty() || APP_KEY.isNullOrEmpty()){
            Log.d(TAG, "init::mintegralAppId or mintegralApiKey is nill or empty, mintegral will not be initalized")
            // When onInitializationFinished is null, no status is reported at all.
            onInitializationFinished?.let {
                it(
                    TTPCustomAdapterInitializationStatus(
                        TTPCustomNetworkTypes.Mintegral,
                        false,
                        latencyMeter.endAndGetLatency()
                    )
                )
            }
            return
        }
        val sdk: MBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        val map: MutableMap<String, String?> = sdk.getMBConfigurationMap(APP_ID, APP_KEY)
        // Started just before init is posted, so the reported latency covers the UI-thread hop and
        // the SDK's own initialization.
        latencyMeter.start()
        Log.d(TAG, "initNetwork start")
        // init is posted to the UI thread, so initNetwork returns before any result; the status
        // arrives later from the listener.
        this.mAppInfo.activity.runOnUiThread {
            sdk.init(map, mAppInfo.activity.applicationContext, object : SDKInitStatusListener {
                override fun onInitSuccess() {
                    Log.d(TAG, "initNetwork:initialization completed")
                    onInitializationFinished?.let {
                        it(
                            TTPCustomAdapterInitializationStatus(
                                TTPCustomNetworkTypes.Mintegral,
                                true,
                                latencyMeter.endAndGetLatency()
                            )
                        )
                    }
                }

                // A failed init reports false together with the latency so far; errorMsg is only
                // logged.
                override fun onInitFail(errorMsg: String) {
                    Log.d(TAG, "init::mintegral initialized failed with error = $errorMsg")
                    onInitializationFinished?.let {
                        it(
                            TTPCustomAdapterInitializationStatus(
                                TTPCustomNetworkTypes.Mintegral,
                                false,
                                latencyMeter.endAndGetLatency()
                            )
                        )
                    }
                }
            })
        }

    }
}
