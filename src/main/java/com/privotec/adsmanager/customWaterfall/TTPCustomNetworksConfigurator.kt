/*
 * Turns a JSON waterfall array into an ordered list of network adapters, with one builder for
 * interstitials and one for rewarded ads. Both walk the array in index order and keep only entries
 * whose provider key maps to a known network, whose placementId is non-empty, and whose network
 * reported a successful initialization. For each kept entry they wrap a newly built adapter
 * together with its network type. IronSource adapters are also handed, paired with their placement
 * ID, to the passed TTPIronSourceImpl, so that object gains one subscriber per IronSource entry.
 * The initialization statuses must already be collected when a builder runs, because networks
 * without a true status are silently dropped.
 */
package com.privotec.adsmanager.customWaterfall

import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.adtypes.TTPCustomNetwork
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate
import com.privotec.adsmanager.customWaterfall.networks.TTPCustomWaterfallUtils
import com.privotec.adsmanager.customWaterfall.networks.applovin.TTPAppLovinInterImpl
import com.privotec.adsmanager.customWaterfall.networks.applovin.TTPAppLovinRvImpl
import com.privotec.adsmanager.customWaterfall.networks.ironsource.TTPIronSourceImpl
import com.privotec.adsmanager.customWaterfall.networks.ironsource.TTPIronSourceInterImpl
import com.privotec.adsmanager.customWaterfall.networks.ironsource.TTPIronSourceRvImpl
import com.privotec.adsmanager.customWaterfall.networks.mintegral.TTPMintegralInterImpl
import com.privotec.adsmanager.customWaterfall.networks.mintegral.TTPMintegralRvImpl
import com.privotec.adsmanager.customWaterfall.networks.unity.TTPUnityAdsInterImpl
import com.privotec.adsmanager.customWaterfall.networks.unity.TTPUnityAdsRvImpl
import com.privotec.adsmanager.customWaterfall.networks.yandex.TTPYandexInterImpl
import com.privotec.adsmanager.customWaterfall.networks.yandex.TTPYandexRvImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager

import org.json.JSONArray
import org.json.JSONObject

class TTPCustomNetworksConfigurator {
    companion object {
        /**
         * Builds interstitial adapters in waterfall order. The result is a new list, which is
         * empty when the array is empty or when no entry passes the checks. Duplicate entries
         * produce separate adapters.
         */
        fun configureInterstitialNetworks(
            waterfallArray: JSONArray,
            serviceMap: TTPServiceManager.ServiceMap,
            networksInitializationStatus: List<TTPCustomAdapterInitializationStatus>,
            ironSourceImpl: TTPIronSourceImpl,
            interstitialDelegate: TTPCustomWaterfallInterstitialDelegate
        ): MutableList<TTPCustomNetwork> {
            val networks = mutableListOf<TTPCustomNetwork>()

            // The length check only skips the loop; an empty array would give an empty list
            // without it.
            if (waterfallArray.length() > 0) {
                for (i in 0 until waterfallArray.length()) {
                    // getJSONObject throws a JSONException when an element is not a JSON object,
                    // which aborts the whole build rather than skipping that entry.
                    val data = waterfallArray.getJSONObject(i)

                    // Missing keys fall back to empty strings, which fromRawString and the
                    // isNotEmpty check then reject. For example, {"provider":"yandex"} with no
                    // placementId is skipped.
                    val provider = data.optString("provider", "")
                    val placementID = data.optString("placementId", "")

                    val providerType = TTPCustomNetworkTypes.fromRawString(provider)
                    if (providerType != null && placementID.isNotEmpty()) {
                        // The cpm is parsed only for accepted entries and is stored in the
                        // provider data that the adapter receives.
                        val cpm = TTPCustomWaterfallUtils.parseFloatFrom(data, "cpm")
                        val providerData = TTPCustomProviderData(placementID, cpm, providerType)

                        // The first status listed for this network decides. A network with no
                        // status entry, or with a false status, is skipped, so a network that
                        // failed to initialize never enters the waterfall.
                        val adapterInitializationResults = networksInitializationStatus.firstOrNull { it.network == providerType }
                        if (adapterInitializationResults?.status == true) {
                            // The when is used as an expression over every enum constant. Adding a
                            // network type to TTPCustomNetworkTypes therefore fails to compile
                            // until a branch is added here and in configureRewardedAdNetworks.
                            val network: TTPCustomNetwork = when (providerType) {
                                TTPCustomNetworkTypes.Mintegral -> {
                                    TTPCustomNetwork(
                                        TTPMintegralInterImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.Mintegral
                                    )
                                }
                                TTPCustomNetworkTypes.AppLovin -> {
                                    TTPCustomNetwork(
                                        TTPAppLovinInterImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.AppLovin
                                    )
                                }
                                TTPCustomNetworkTypes.IronSource -> {
                                    val ironInter = TTPIronSourceInterImpl(
                                        serviceMap,
                                        interstitialDelegate,
                                        providerData
                                    )
                                    // The IronSource adapter is paired with its placement ID and
                                    // registered on the shared ironSourceImpl before it is
                                    // wrapped. With two IronSource entries, two pairs are
                                    // registered.
                                    ironSourceImpl.addInterSubscriber(Pair(ironInter, placementID))
                                    TTPCustomNetwork(ironInter, TTPCustomNetworkTypes.IronSource)
                                }
                                TTPCustomNetworkTypes.UnityAds -> {
                                    TTPCustomNetwork(
                                        TTPUnityAdsInterImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.UnityAds
                                    )
                                }
                                TTPCustomNetworkTypes.Yandex -> {
                                    TTPCustomNetwork(
                                        TTPYandexInterImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.Yandex
                                    )
                                }
                            }

                            // Appending keeps the array's order, so index 0 of the result is the
                            // first accepted entry.
                            networks.add(network)
                        }
                    }
                }
            }

            return networks
        }

        /**
         * Mirrors configureInterstitialNetworks, with the same filtering and ordering. It builds
         * rewarded adapters that receive both the interstitial delegate and rvDelegate, and
         * registers IronSource adapters through addRvSubscriber.
         */
        fun configureRewardedAdNetworks(
            waterfallArray: JSONArray,
            serviceMap: TTPServiceManager.ServiceMap,
            networksInitializationStatus: List<TTPCustomAdapterInitializationStatus>,
            ironSourceImpl: TTPIronSourceImpl,
            interstitialDelegate: TTPCustomWaterfallInterstitialDelegate,
            rvDelegate: TTPCustomWaterfallRvAdDelegate
        ): MutableList<TTPCustomNetwork> {
            val networks = mutableListOf<TTPCustomNetwork>()

            if (waterfallArray.length() > 0) {
                for (i in 0 until waterfallArray.length()) {
                    val data = waterfallArray.getJSONObject(i)

                    val provider = data.optString("provider", "")
                    val placementID = data.optString("placementId", "")

                    val providerType = TTPCustomNetworkTypes.fromRawString(provider)
                    // Uses the same acceptance rule as the interstitial builder: an unrecognized
                    // provider such as "IronSource" with capitals, or an empty placementId, skips
                    // the entry without logging.
                    if (providerType != null && placementID.isNotEmpty()) {
                        val cpm = TTPCustomWaterfallUtils.parseFloatFrom(data, "cpm")
                        val providerData = TTPCustomProviderData(placementID, cpm, providerType)

                        val adapterInitializationResults = networksInitializationStatus.firstOrNull { it.network == providerType }
                        // Worked case: statuses [IronSource=true, UnityAds=false] with entries
                        // ironsource/p1 and unityads/p2 yield one IronSource rewarded adapter,
                        // registered as (adapter, p1); the UnityAds entry is dropped.
                        if (adapterInitializationResults?.status == true) {
                            val network: TTPCustomNetwork = when (providerType) {
                                TTPCustomNetworkTypes.Mintegral -> {
                                    // Every rewarded adapter is typed as
                                    // TTPCustomWaterfallInterstitialDefinition, so both builders
                                    // return lists of the same TTPCustomNetwork wrapper.
                                    TTPCustomNetwork(
                                        TTPMintegralRvImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            rvDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.Mintegral
                                    )
                                }
                                TTPCustomNetworkTypes.AppLovin -> {
                                    TTPCustomNetwork(
                                        TTPAppLovinRvImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            rvDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.AppLovin
                                    )
                                }
                                TTPCustomNetworkTypes.IronSource -> {
                                    val ironRv = TTPIronSourceRvImpl(
                                        serviceMap,
                                        interstitialDelegate,
                                        rvDelegate,
                                        providerData
                                    )

                                    // Rewarded IronSource adapters go through addRvSubscriber
                                    // rather than the addInterSubscriber call used by the
                                    // interstitial builder.
                                    ironSourceImpl.addRvSubscriber(Pair(ironRv, placementID))
                                    TTPCustomNetwork(ironRv, TTPCustomNetworkTypes.IronSource)
                                }
                                TTPCustomNetworkTypes.UnityAds -> {
                                    TTPCustomNetwork(
                                        TTPUnityAdsRvImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            rvDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.UnityAds
                                    )
                                }
                                TTPCustomNetworkTypes.Yandex -> {
                                    TTPCustomNetwork(
                                        TTPYandexRvImpl(
                                            serviceMap,
                                            interstitialDelegate,
                                            rvDelegate,
                                            providerData
                                        ),
                                        TTPCustomNetworkTypes.Yandex
                                    )
                                }
                            }

                            networks.add(network)
                        }
                    }
                }
            }

            // Returns a new mutable list owned by the caller; this object keeps no reference to
            // it.
            return networks
        }
    }
}
