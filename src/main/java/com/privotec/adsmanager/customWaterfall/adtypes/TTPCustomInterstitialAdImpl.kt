/*
 * Runs a sequential interstitial waterfall. loadWaterfall builds the ordered network list, loadAd
 * starts the head of a working queue, and each adapter reports back through the delegate
 * callbacks. A failure drops the head and loads the next network. A success or an exhausted queue
 * notifies the listener and refills the queue from the full list. initWithInitializationStatus
 * must run before loadWaterfall, because the lateinit ironSourceImpl is read there and throws if
 * unset. Latency is measured for each attempt and recorded with the network's class name.
 */
package com.privotec.adsmanager.customWaterfall.adtypes

import android.app.Activity
import android.util.Pair

import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomAdapterLatencyMeter
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworksConfigurator
import com.privotec.adsmanager.customWaterfall.TTPCustomWaterfallBaseAd
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.networks.ironsource.TTPIronSourceImpl
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

import org.json.JSONArray

open class TTPCustomInterstitialAdImpl (var serviceMap: TTPServiceManager.ServiceMap):
    TTPCustomWaterfallBaseAd(serviceMap), TTPInterstitialAd,
    TTPCustomWaterfallInterstitialDelegate {

    protected var customNetworks: MutableList<TTPCustomNetwork> = mutableListOf()
    /**
     * Working copy of customNetworks. Its head is always the network being tried, and resetQueue
     * rebuilds it after every success or full failure.
     */
    private var networksQueue: MutableList<TTPCustomNetwork> = mutableListOf()
    protected var currentLoadingNetwork: TTPCustomNetwork? = null
    private var mInterstitialAdListener: TTPInterstitialAdListener? = null
    /**
     * Set true only in didLoad and cleared by loadAd and by show, so one load allows one show.
     */
    protected var hasLoaded = false
    private var latencyMeter = TTPCustomAdapterLatencyMeter()

    protected lateinit var ironSourceImpl: TTPIronSourceImpl

    protected var networksInitializationStatus = listOf<TTPCustomAdapterInitializationStatus>()

    //region configuration
    open fun initWithInitializationStatus(
        networksInitializationStatus: List<TTPCustomAdapterInitializationStatus>,
        ironSourceImpl: TTPIronSourceImpl
    ) {
        this.networksInitializationStatus = networksInitializationStatus
        this.ironSourceImpl = ironSourceImpl
    }

    open fun loadWaterfall(waterfallArray: JSONArray?) {
        // A null argument falls back to the internalInterstitialWaterfall array under
        // additionalConfig in the configuration service.
        val waterfallJson = waterfallArray ?: serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig").getJSONArray("internalInterstitialWaterfall")
        customNetworks.clear()
        customNetworks = TTPCustomNetworksConfigurator.configureInterstitialNetworks(waterfallJson, serviceMap, networksInitializationStatus, ironSourceImpl, this)
        resetQueue()
    }

    protected fun resetQueue() {
        networksQueue = customNetworks.toMutableList()
    }
    //endregion

    override fun loadAd(key: String) {
        // Response info covers one load cycle. It is emptied here and then gains one entry for
        // each network attempted.
        adLoadedResponseInfo = mutableListOf()
        hasLoaded = false
        // With no configured networks, nothing is loaded and no listener callback fires.
        if (customNetworks.isNotEmpty()) {
            latencyMeter.start()
            currentLoadingNetwork = networksQueue.first()
            currentLoadingNetwork?.run {
                networkAdapter.load()
            }
        }
    }

    override fun show(activity: Activity) {
        if (hasLoaded) {
            hasLoaded = false
            // currentLoadingNetwork still points at the network that reported didLoad, since
            // resetQueue does not change it.
            currentLoadingNetwork?.run {
                networkAdapter.show()
            }
        }
    }

    override fun setAdListener(adListener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = adListener
    }

    override fun isLoaded(): Boolean {
        return hasLoaded
    }

    private fun updateLoadResponseInfo(network: TTPCustomNetworkTypes, latency: Long) {
        adLoadedResponseInfo.add(Pair(network.className,latency))
    }

    override fun didLoad(type: TTPCustomNetworkTypes){
        updateAdNetworkName(type.description)
        // Treats the queue head as the loaded network, whatever type is passed, then restarts the
        // meter for later timing.
        networksQueue.removeFirst().run {
            updateLoadResponseInfo(networkType, latencyMeter.endAndGetLatency())
        }
        hasLoaded = true
        latencyMeter.start()
        mInterstitialAdListener?.onLoaded(this, null)
        resetQueue()
    }

    override fun didFailedToLoad(type: TTPCustomNetworkTypes, error: String){
        updateAdNetworkName(null)
        networksQueue.removeFirst().run {
            updateLoadResponseInfo(networkType, latencyMeter.endAndGetLatency())
        }

        // Example: with queue [A, B], A fails, leaving [B], and B is loaded. When B fails the
        // queue is empty, so the listener gets B's error and the queue refills to [A, B].
        if (networksQueue.isEmpty()){
            latencyMeter.start()
            mInterstitialAdListener?.onFailedToLoad(this, error)
            resetQueue()
        } else {
            latencyMeter.start()
            currentLoadingNetwork = networksQueue.first()
            currentLoadingNetwork?.run {
                networkAdapter.load()
            }
        }
    }

    override fun didDisplay(type: TTPCustomNetworkTypes, adValue: TTPCustomAdValue) {
        mInterstitialAdListener?.onShown(this)
        // Listener order on display is onShown, then onILRDDataReceived with data built from
        // adValue, then onImpression.
        createILRDData(adValue).apply {
            mInterstitialAdListener?.onILRDDataReceived(this@TTPCustomInterstitialAdImpl, this)
        }
        mInterstitialAdListener?.let {
            it.onImpression(this)
        }
    }

    override fun didHide(type: TTPCustomNetworkTypes){
        mInterstitialAdListener?.onClosed(this)
    }

    override fun didClick(type: TTPCustomNetworkTypes){
        mInterstitialAdListener?.onClick(this)
    }

    override fun didFailToDisplay(type: TTPCustomNetworkTypes, error: Error){
        mInterstitialAdListener?.onShowFailed(error.message)
    }

    override fun getTag(): String {
        return TAG
    }

    override fun maxAdFormat(): String? {
        return null
    }

    override fun maxAdUnitId(): String? {
        return null
    }

    override fun maxNetworkName(): String? {
        return null
    }

    companion object {
        private const val TAG = "TTPCustomInterstitialAdImpl"
    }
}
