/*
 * The ads manager of the custom waterfall: starts the five networks and hands out the ads. Each
 * interstitial-based ad gets the networks' statuses and the IronSource wrapper, then reads its
 * waterfall from the configuration, as soon as every network has reported (at once when they
 * already have).
 */
package com.privotec.adsmanager

import com.privotec.adsmanager.customWaterfall.TTPCustomWaterfallImpl
import com.privotec.adsmanager.customWaterfall.adtypes.TTPCustomAppOpenImpl
import com.privotec.adsmanager.customWaterfall.adtypes.TTPCustomBannerAdImpl
import com.privotec.adsmanager.customWaterfall.adtypes.TTPCustomInterstitialAdImpl
import com.privotec.adsmanager.customWaterfall.adtypes.TTPCustomRewardedAdImpl
import com.privotec.adsmanager.customWaterfall.adtypes.TTPCustomRewardedInterstitialAdImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager

class TTPAdsManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdsManager {
    private val customWaterfall = TTPCustomWaterfallImpl(serviceMap)
    private var networksInitializationStatus: List<TTPCustomAdapterInitializationStatus>? = null
    private val adsWaitingForNetworks = mutableListOf<TTPCustomInterstitialAdImpl>()

    fun initNetworks(onNetworksReady: Runnable) {
        customWaterfall.initNetworks { statuses ->
            networksInitializationStatus = statuses
            adsWaitingForNetworks.forEach { configure(it, statuses) }
            adsWaitingForNetworks.clear()
            onNetworksReady.run()
        }
    }

    private fun <T : TTPCustomInterstitialAdImpl> handOut(ad: T): T {
        networksInitializationStatus?.let { configure(ad, it) } ?: adsWaitingForNetworks.add(ad)
        return ad
    }

    private fun configure(ad: TTPCustomInterstitialAdImpl, statuses: List<TTPCustomAdapterInitializationStatus>) {
        ad.initWithInitializationStatus(statuses, customWaterfall.ironSourceImpl)
        ad.loadWaterfall(null)
    }

    override fun getBannerAd() = TTPCustomBannerAdImpl(serviceMap)

    override fun getInterstitialAd() = handOut(TTPCustomInterstitialAdImpl(serviceMap))

    override fun getRewardedAd() = handOut(TTPCustomRewardedAdImpl(serviceMap))

    override fun getAppOpenAd() = handOut(TTPCustomAppOpenImpl(serviceMap))

    override fun getRewardedInterstitialAd() = handOut(TTPCustomRewardedInterstitialAdImpl(serviceMap))
}
