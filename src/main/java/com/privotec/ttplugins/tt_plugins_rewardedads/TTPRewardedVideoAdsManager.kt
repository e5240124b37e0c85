/*
 * Manages rewarded video ads by named placement location, keeping one ad per location in a map and
 * a queue of locations still waiting to be cached. At construction it reads the default key and
 * any extra locations from configuration, queues them, and hooks connectivity and app lifecycle
 * listeners. Caching starts only after startCaching. Then cacheNextLocation takes one queued
 * location per call and is blocked while the caching flag is set; that flag is driven by the
 * TTPRewardedAdCachingCallback methods this class gives to every ad it creates. show uses a loaded
 * ad, and an unknown location falls back to the default one.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONArray

/**
 * rewardedAdsServiceImpl serves three roles: load callback, show callback and ready/not-ready
 * delegate.
 */
class TTPRewardedVideoAdsManager(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsServiceImpl: TTPRewardedAdsServiceImpl
) : TTPRewardedAdCachingCallback {

    private var adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
    private var appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * The activity is read once here and is reused by show and by the delayed-cache timers.
     */
    private var activity: Activity = appInfo.getActivity()

    private var rewardedAdLoadCallback: TTPRewardedAdLoadCallback = rewardedAdsServiceImpl
    private var rewardedAdShowCallback: TTPRewardedAdShowCallback = rewardedAdsServiceImpl
    private var rewardedAdDelegate: TTPRVDelegate = rewardedAdsServiceImpl
    /**
     * Locations waiting to be cached, in FIFO order; cacheLocation and onPaused add a location
     * only if it is not already present.
     */
    private var locationQueue = ConcurrentLinkedQueue<String>()
    private var locationsHashMap = HashMap<String, TTPRewardedVideoAd>()
    /**
     * Pending delayed-cache timers, at most one per location, because cacheLocationWithDelay
     * cancels any timer it replaces.
     */
    private var timersHashMap = HashMap<String, Timer>()
    private var enabled = true
    /**
     * Holds the location exactly as passed to show, not resolved; getKeyForShowingLocation
     * resolves it later.
     */
    private var showingLocation: String = DEFAULT_LOCATION

    var defaultKey: String = ""
    /**
     * In seconds; cacheLocationWithDelay multiplies it by 1000 for Timer.
     */
    var rewardedAdsCachingDelay = 30L
    private var applicationInBG = false
    /**
     * Stays false until startCaching, so nothing is cached before then.
     */
    private var readyToCache = false
    /**
     * Set by cachingStarted and cleared by cachingFinished; while true, cacheNextLocation does
     * nothing, so only one cache runs at a time.
     */
    private var caching = false
    private var showing = false

    companion object {
        private val TAG = "TTPRewardedVideoAdsManager"
        private val REWARDED_CONFIG_NAME = "rewardedAds"
        private val ADMOB_RV_KEY = "rewardedAdsAdMobKey"
        private val DEFAULT_LOCATION = "default"
    }

    private var connected: Boolean = false

    init {

        Log.d(TAG, "$TAG::init")
        val configManager = serviceMap.getService(TTPConfiguration::class.java)
        val rewardedVideoAdsConfig = configManager.getConfiguration(REWARDED_CONFIG_NAME)
        // optString yields "" when the key is missing, and addDefaultLocation then creates no
        // default location.
        defaultKey = rewardedVideoAdsConfig.optString(ADMOB_RV_KEY, "")
        Log.v(TAG, "initTTPRewardedAdsService: key= $defaultKey")

        addDefaultLocation()

        val additionalConfig = configManager.getConfiguration("additionalConfig")
        // Expected as an array of objects that map location to key, e.g. [{"a":"k1","b":"k2"}]
        // creates and queues locations "a" and "b".
        val customRVLocations = additionalConfig.optJSONArray("rvLocations")
        customRVLocations?.let {
            setListOfLocations(it)
        }

        val connectivityManager =
            serviceMap.getService(TTPConnectivityManager::class.java)
        connected = connectivityManager.isConnectedToTheInternet()
        // On every connectivity change, each location's readiness is re-reported, and caching is
        // retried in case the network is now usable.
        connectivityManager.addListener { _connected: Boolean ->
            connected = _connected
            Log.d(TAG, "reachabilityChangedRV")
            notifyAdIsReadyListeners(connected)
            cacheNextLocation()
        }

        val appLifeCycleManager =
            serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        appLifeCycleManager.register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                applicationInBG = false
                Log.d(TAG, "onResume")
                // Whether resuming restarts caching is left to the provider; paused timers are not
                // restarted here.
                if (adProvider.shouldCacheOnAppResume()) {
                    cacheNextLocation()
                }
            }

            override fun onPaused() {
                applicationInBG = true
                Log.d(TAG, "onPaused")
                // Pending delayed caches are cancelled on pause and their locations queued again;
                // onResume may start caching again only if the provider asks for it.
                if (timersHashMap.isNotEmpty()) {
                    for ((location, timer) in timersHashMap) {
                        timer.cancel()
                        if (!locationQueue.contains(location)) locationQueue.add(location)
                    }
                    timersHashMap.clear()
                }
            }
        })
    }

    private fun notifyAdIsReadyListeners(ready: Boolean) {
        Log.d(TAG, "notifyAdIsReadyListeners::ready=$ready")
        for (key in locationsHashMap.keys) {
            // A location is reported ready only when ready is true and its ad is loaded, so losing
            // the connection reports every location as not ready.
            if (ready && locationsHashMap[key]?.loaded() == true) {
                rewardedAdDelegate.adIsReady(key)
            } else {
                rewardedAdDelegate.adIsNotReady(key)
            }
        }
    }

    private fun addDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }
        // The new ad receives this manager as its caching callback.
        locationsHashMap[DEFAULT_LOCATION] = TTPRewardedVideoAd(
            defaultKey,
            DEFAULT_LOCATION,
            adProvider.getNewRewardedAdsProvider(),
            rewardedAdLoadCallback,
            rewardedAdShowCallback,
            this
        )
        locationQueue.add(DEFAULT_LOCATION)
    }

    fun setDefaultLocationKey(key: String) {
        Log.d(TAG, "setDefaultKey::$key")
        this.defaultKey = key
        // An existing default ad keeps its place and only gets the new key, without being queued
        // again; if none exists, one is created and queued, unless the key is empty.
        locationsHashMap[DEFAULT_LOCATION]?.let { locationsHashMap[DEFAULT_LOCATION]?.key = defaultKey } ?: run {
            addDefaultLocation()
        }
    }

    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        val length = jsonArray.length()
        for (i in 0 until length) {
            // getJSONObject throws JSONException for an element that is not an object, and that
            // error propagates out of the constructor.
            val obj = jsonArray.getJSONObject(i)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val location = keys.next()
                val key = obj.getString(location)
                Log.d(TAG, "setListOfLocations::location=$location key=$key")
                // A repeated location, including "default", is replaced by a new ad and queued
                // again.
                if (locationsHashMap.containsKey(location)) {
                    Log.w(TAG, "setListOfLocations::location $location already exists")
                }
                locationsHashMap[location] = TTPRewardedVideoAd(
                    key,
                    location,
                    adProvider.getNewRewardedAdsProvider(),
                    rewardedAdLoadCallback,
                    rewardedAdShowCallback,
                    this
                )
                locationQueue.add(location)
            }
        }
    }

    fun enabled(): Boolean {
        return enabled
    }

    fun disable() {
        enabled = false
    }

    fun cached(location: String): Boolean {
        // Resolved through getRewardedVideoAdForLocation, so an unknown location reports the
        // default ad's state, and false when no ad exists.
        return getRewardedVideoAdForLocation(location)?.cached() ?: false
    }

    fun showing(): Boolean {
        return showing
    }

    fun setNotShowing() {
        showing = false
    }

    fun startCaching() {
        readyToCache = true
        cacheNextLocation()
    }

    fun getLocation(location: String?): String {
        // Null, empty or whitespace-only names map to "default".
        if (location.isNullOrBlank()) {
            return DEFAULT_LOCATION
        }
        return location
    }

    private fun getRewardedVideoAdForLocation(location: String): TTPRewardedVideoAd? {
        // Returns null only when neither the location nor "default" has an ad.
        return locationsHashMap[getLocation(location)] ?: locationsHashMap[DEFAULT_LOCATION]
    }

    /**
     * Returns the ad network of the ad that was shown, or null. When no ad exists at all, it
     * returns null without calling onShowFailed.
     */
    fun show(location: String): String? {
        val rva = getRewardedVideoAdForLocation(location)
        if (rva != null) {
            TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:show:adNetwork="+rva.adNetwork+" location="+location)
            if (rva.loaded()) {
                showing = true
                // showingLocation keeps the requested name even when the default ad was used.
                showingLocation = location
                rva.show(activity, location)
                return rva.adNetwork
            } else {
                Log.e(TAG, "show:: isLoaded returned false")
                rewardedAdDelegate.onShowFailed()
            }
        }
        return null
    }

    fun cacheNextLocation(cacheOnShow: Boolean = false) {
        Log.d(TAG, "cacheNextLocation::queue=${locationQueue.size} readyToCache=$readyToCache caching=$caching showing=$showing cacheOnShow=$cacheOnShow")
        // cacheOnShow skips only the background and showing checks. For example, with
        // readyToCache, caching=false, connected, showing=true and cacheOnShow=true, the call goes
        // on.
        if (!readyToCache || caching || !isNetworkReadyForCachingAd() || (!cacheOnShow && (applicationInBG || showing))) {
            return
        }
        if (locationQueue.size > 0) {
            // poll takes the head of the queue, which is the location cacheLocation just added
            // only when the queue was otherwise empty.
            val location = locationQueue.poll()
            Log.d(TAG, "cacheNextLocation::location=$location")
            if (cacheOnShow) {
                // Replace the shown ad with a fresh instance using the same key
                locationsHashMap[location]?.let {
                    locationsHashMap[location] = TTPRewardedVideoAd(
                        it.key,
                        location,
                        adProvider.getNewRewardedAdsProvider(),
                        rewardedAdLoadCallback,
                        rewardedAdShowCallback,
                        this
                    )
                }
            }
            // A queued name with no ad in the map is dropped from the queue without any caching.
            locationsHashMap[location]?.cacheAdIfNeeded()
        } else {
            Log.d(TAG, "cacheNextLocation::queue is empty")
        }
    }

    fun cacheLocationWithDelay(location: String) {
        Log.d(TAG, "cacheLocationWithDelay::location=$location")
        // No timer is started while in background; onPaused has already cancelled and cleared all
        // pending timers. The timer ends its thread once it fires, and the cache runs on the UI
        // thread.
        if (!applicationInBG) {
            // Each call makes its own Timer, and therefore its own thread; cancelling it inside
            // run ends that thread once the task has run.
            val timer = Timer()
            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        activity.runOnUiThread {
                            // remove(location, timer) succeeds only while this timer is still the
                            // one stored, so a timer already replaced or cleared by onPaused does
                            // not cache.
                            if (timersHashMap.remove(location, timer)) cacheLocation(location)
                        }
                    }
                },
                rewardedAdsCachingDelay * 1000
            )
            // A second call for the same location replaces the map entry and cancels the earlier
            // timer, so only the latest one fires.
            timersHashMap.put(location, timer)?.cancel()
        }
    }

    /**
     * If the location is already queued, nothing happens, and cacheNextLocation is not called
     * either.
     */
    fun cacheLocation(location: String, cacheOnShow: Boolean = false) {
        Log.d(TAG, "cacheLocation::location=$location")
        if (locationQueue.contains(location)) {
            Log.d(TAG, "cacheLocation::location already in queue")
        } else {
            locationQueue.add(location)
            cacheNextLocation(cacheOnShow)
        }
    }

    private fun isNetworkReadyForCachingAd(): Boolean {
        // Caching may go ahead offline when the provider allows it.
        return (connected || adProvider.canCacheWithoutInternet())
    }

    fun isNetworkReadyForShowingAd(): Boolean {
        return (connected || adProvider.canShowWithoutInternet())
    }

    fun getKeyForShowingLocation(): String {
        // Falls back to the default ad's key for unknown locations, and to defaultKey when there
        // is no ad at all.
        getRewardedVideoAdForLocation(showingLocation)?.key?.let {
            return it
        }
        Log.d(TAG, "getKeyForShowingLocation::no key for location")
        return defaultKey
    }

    override fun cachingStarted(location: String) {
        Log.d(TAG, "cachingStarted::location=$location")
        caching = true
    }

    override fun cachingFinished(location: String) {
        Log.d(TAG, "cachingFinished::location=$location")
        // Clearing the flag does not start the next location here; a later cacheNextLocation call
        // does that.
        caching = false
    }

    override fun cachingFailedToStart(location: String) {
        Log.d(TAG, "cachingFailedToStart::location=$location")
        // The caching flag is left unchanged, and the next queued location is tried at once,
        // subject to the same checks.
        cacheNextLocation()
    }
}
