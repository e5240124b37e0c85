/*
 * Starts five custom ad networks and reports to the caller once each of them has answered. Each
 * network implementation gets a callback that routes its result into updateNetworkStatuses. That
 * method records the status in networkInitializationStatus and marks the network as reported. When
 * every entry is marked, the completion receives one status per network. The map is the only
 * shared state, and ironSourceImpl stays reachable after setup.
 */
package com.privotec.adsmanager.customWaterfall

import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.networks.applovin.TTPAppLovinImpl
import com.privotec.adsmanager.customWaterfall.networks.ironsource.TTPIronSourceImpl
import com.privotec.adsmanager.customWaterfall.networks.mintegral.TTPMintegralImpl
import com.privotec.adsmanager.customWaterfall.networks.unity.TTPUnityAdsImpl
import com.privotec.adsmanager.customWaterfall.networks.yandex.TTPYandexImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import org.json.JSONObject

class TTPCustomWaterfallImpl(var serviceMap: TTPServiceManager.ServiceMap) {
    /**
     * This is assigned only inside initNetworks, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ironSourceImpl: TTPIronSourceImpl
        private set
    private val additionalConfig: JSONObject =
        serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
    /**
     * Pair.first holds the latest status for a network and Pair.second says whether that network
     * has reported. Every entry starts with second set to false, so completion waits for all five.
     * A network added to initNetworks without an entry here would never hold completion back. An
     * entry with no matching impl would block completion forever.
     */
    private val networkInitializationStatus: MutableMap<TTPCustomNetworkTypes, Pair<TTPCustomAdapterInitializationStatus, Boolean>> =
        mutableMapOf(
            TTPCustomNetworkTypes.Mintegral to Pair(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.Mintegral,
                    false,
                    0
                ), false
            ),
            TTPCustomNetworkTypes.AppLovin to Pair(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.AppLovin,
                    false,
                    0
                ), false
            ),
            TTPCustomNetworkTypes.IronSource to Pair(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.IronSource,
                    false,
                    0
                ),
                false
            ),
            TTPCustomNetworkTypes.UnityAds to Pair(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.UnityAds,
                    false,
                    0
                ),
                false
            ),
            TTPCustomNetworkTypes.Yandex to Pair(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.Yandex,
                    false,
                    0
                ),
                false
            )
        )

    /**
     * Each callback is attached before initNetwork is called, so a result delivered during
     * initNetwork itself is still recorded.
     */
    fun initNetworks(
        completion: (initializationStatus: List<TTPCustomAdapterInitializationStatus>) -> Unit
    ) {
        val mintegralImpl = TTPMintegralImpl(serviceMap)
        mintegralImpl.onInitializationFinished = {
            updateNetworkStatuses(it, completion)
        }
        mintegralImpl.initNetwork()

        val appLovinImpl = TTPAppLovinImpl(serviceMap)
        appLovinImpl.onInitializationFinished = {
            updateNetworkStatuses(it, completion)
        }
        appLovinImpl.initNetwork()

        ironSourceImpl = TTPIronSourceImpl(serviceMap)
        ironSourceImpl.onInitializationFinished = {
            updateNetworkStatuses(it, completion)
        }
        ironSourceImpl.initNetwork()

        val unityAdsImpl = TTPUnityAdsImpl(serviceMap)
        unityAdsImpl.onInitializationFinished = {
            updateNetworkStatuses(it, completion)
        }
        unityAdsImpl.initNetwork()

        val yandexImpl = TTPYandexImpl(serviceMap)
        yandexImpl.onInitializationFinished = {
            updateNetworkStatuses(it, completion)
        }
        yandexImpl.initNetwork()
    }

    /**
     * The completion runs on every report made after all networks have reported once, so a
     * repeated report calls it again.
     */
    private fun updateNetworkStatuses(
        initializationStatus: TTPCustomAdapterInitializationStatus, completion: (initializationStatus: List<TTPCustomAdapterInitializationStatus>) -> Unit
    ) {
        val status = TTPCustomAdapterInitializationStatus(
            initializationStatus.network,
            initializationStatus.status,
            initializationStatus.latency
        )
        networkInitializationStatus[initializationStatus.network] =
            Pair(status, true)
        // For example, after Mintegral, AppLovin, IronSource and UnityAds report, Yandex is still
        // false and nothing is sent. The Yandex report then triggers the completion.
        if (networkInitializationDidFinish()) {
            // mutableMapOf keeps insertion order, so the list always runs Mintegral, AppLovin,
            // IronSource, UnityAds, Yandex.
            completion(networkInitializationStatus.map { pair ->
                TTPCustomAdapterInitializationStatus(
                    pair.key,
                    pair.value.first.status,
                    pair.value.first.latency
                )
            })
        }
    }

    /**
     * Returns false at the first network that has not reported, and true only when all entries are
     * marked.
     */
    private fun networkInitializationDidFinish(): Boolean {
        for (status in networkInitializationStatus) {
            if (!status.value.second) {
                return false
            }
        }
        return true
    }
}
