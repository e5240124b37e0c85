/*
 * Connects the app to IronSource's demand-only interstitial and rewarded-video API and routes the
 * SDK's callbacks to per-placement subscribers. The app key and debug flag are read from the
 * "additionalConfig" configuration at construction, and a lifecycle listener is registered then
 * too. initNetwork() must run before anything is loaded: it installs this object as the SDK's
 * single listener for both ad types, starts the SDK and reports the outcome through
 * onInitializationFinished. Each ad object registers itself with a placement id, and every
 * callback is forwarded to the first subscriber whose id matches the callback's placement.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import android.content.Intent
import android.util.Log
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.integration.IntegrationHelper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus
import com.privotec.adsmanager.customWaterfall.TTPCustomAdapterBase
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration

class TTPIronSourceImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPCustomAdapterBase(),
    ISDemandOnlyRewardedVideoListener,
    ISDemandOnlyInterstitialListener {

    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val mAppLifeCycleMgr: TTPAppLifeCycleMgr =
        serviceMap.getService(TTPAppLifeCycleMgr::class.java)
    private var isInitialized = false
    /**
     * Pairs of listener and placement id, searched from the front. If an id is added twice, only
     * the earlier pair receives events. Entries are never removed here.
     */
    var rvSubscribers: MutableList<Pair<TTPIronSourceRvListener, String>> = mutableListOf()
    var interSubscribers: MutableList<Pair<TTPIronSourceInterListener, String>> = mutableListOf()

    /**
     * Set in init from configuration. An empty key makes initNetwork skip the SDK and report
     * failure.
     */
    private var appKey: String
    private var ironSourceDebug: Boolean

    companion object {
        private const val TAG = "TTPIronSourceImpl"

    }

    /**
     * mAppLifeCycleMgr is declared above this block, so it is already assigned when
     * registerToAppLifecycle() runs here.
     */
    init {
        val ttpConfig = serviceMap.getService(TTPConfiguration::class.java)
        val addConfig = ttpConfig.getConfiguration("additionalConfig")
        appKey = addConfig.optString("ironSourceAppKey")
        ironSourceDebug = addConfig.optBoolean("ironSourceDebug")
        registerToAppLifecycle()
    }

    /**
     * Always calls onInitializationFinished once, if it is set, with success true only when the
     * app key is non-empty. Both branches report the latency measured since latencyMeter.start().
     */
    fun initNetwork() {
        Log.d(TAG, "initNetwork:IronSource initializing...")
        latencyMeter.start()
        if (appKey.isNotEmpty()) {
            Log.d(TAG, "initNetwork: ironSourceAppKey=$appKey")
            // The listeners are installed before initISDemandOnly, so this object is in place to
            // receive SDK callbacks once loading begins.
            IronSource.setISDemandOnlyRewardedVideoListener(this)
            IronSource.setISDemandOnlyInterstitialListener(this)
            IronSource.initISDemandOnly(
                mAppInfo.activity.applicationContext,
                appKey,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO
            )
            // Lets the lifecycle listener forward pause and resume to the SDK from now on.
            isInitialized = true
            if (ironSourceDebug)
                // Integration validation runs only when the ironSourceDebug flag is set.
                IntegrationHelper.validateIntegration(mAppInfo.activity)
            Log.d(TAG, "initNetwork:Yandex initialization completed...")
            onInitializationFinished?.invoke(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.IronSource,
                    true,
                    latencyMeter.endAndGetLatency()
                )

            )
        } else {
            Log.d(TAG, "init::appKey is null or empty, IronSource will not be initialized")
            onInitializationFinished?.invoke(
                TTPCustomAdapterInitializationStatus(
                    TTPCustomNetworkTypes.IronSource,
                    false,
                    latencyMeter.endAndGetLatency()
                )
            )
        }
    }

    /**
     * Duplicates are not checked. The pair's string must equal the placement id the SDK reports,
     * or its callbacks are dropped.
     */
    fun addInterSubscriber(subscriber: Pair<TTPIronSourceInterListener, String>) {

        interSubscribers.add(subscriber)
    }

    fun addRvSubscriber(subscriber: Pair<TTPIronSourceRvListener, String>) {
        rvSubscribers.add(subscriber)
    }

    /**
     * Pause and resume reach the SDK only after initNetwork has set isInitialized. Earlier events
     * are ignored, and the other lifecycle hooks do nothing. Returning false from onActivityResult
     * and onBackPressed leaves those events unhandled here.
     */
    private fun registerToAppLifecycle() {
        mAppLifeCycleMgr.register(object : TTPAppLifeCycleMgr.Listener {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                if (isInitialized) {
                    IronSource.onResume(mAppInfo.activity)
                }
            }

            override fun onStart() {
            }

            override fun onStop() {
            }

            override fun onDestroy() {
            }

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                return false
            }

            override fun onBackPressed(): Boolean {
                return false
            }

            override fun onPaused() {
                if (isInitialized) {
                    IronSource.onPause(mAppInfo.activity)
                }
            }
        })
    }

    /**
     * Each rewarded callback looks up the subscriber by placement id. A null id never matches,
     * because stored ids are non-null, so the event is silently dropped, as it is when no
     * subscriber matches.
     */
    override fun onRewardedVideoAdLoadSuccess(adPlacementId: String?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdLoadSuccess(adPlacementId)
    }

    override fun onRewardedVideoAdLoadFailed(adPlacementId: String?, error: IronSourceError?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdLoadFailed(adPlacementId, error)
    }

    override fun onRewardedVideoAdOpened(adPlacementId: String?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdOpened(adPlacementId)
    }

    override fun onRewardedVideoAdShowFailed(adPlacementId: String?, error: IronSourceError?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdShowFailed(adPlacementId, error)
    }

    override fun onRewardedVideoAdClicked(adPlacementId: String?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdClicked(adPlacementId)
    }

    override fun onRewardedVideoAdRewarded(adPlacementId: String?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdRewarded(adPlacementId)
    }

    override fun onRewardedVideoAdClosed(adPlacementId: String?) {
        val sub = rvSubscribers.find { it.second == adPlacementId }?.first
        sub?.onRewardedVideoAdClosed(adPlacementId)
    }

    /**
     * Interstitial callbacks use the same lookup as the rewarded ones, but against
     * interSubscribers.
     */
    override fun onInterstitialAdReady(adPlacementId: String?) {
        val sub = interSubscribers.find { it.second == adPlacementId }?.first
        sub?.onInterstitialAdReady(adPlacementId)
    }

    override fun onInterstitialAdLoadFailed(adPlacementId: String?, error: IronSourceError?) {
        val sub = interSubscribers.find { it.second == adPlacementId }?.first
        sub?.onInterstitialAdLoadFailed(adPlacementId, error)
    }

    override fun onInterstitialAdOpened(adPlacementId: String?) {
        val sub = interSubscribers.find { it.second == adPlacementId }?.first
        sub?.onInterstitialAdOpened(adPlacementId)
    }

    override fun onInterstitialAdShowFailed(adPlacementId: String?, error: IronSourceError?) {
        val sub = interSubscribers.find { it.second == adPlacementId }?.first
        sub?.onInterstitialAdShowFailed(adPlacementId, error)
    }

    override fun onInterstitialAdClicked(adPlacementId: String?) {
        val sub = interSubscribers.find { it.second == adPlacementId }?.first
        sub?.onInterstitialAdClicked(adPlacementId)
    }

    override fun onInterstitialAdClosed(adPlacementId: String?) {
        val sub = interSubscribers.find { it.second == adPlacementId }?.first
        sub?.onInterstitialAdClosed(adPlacementId)
    }

}
