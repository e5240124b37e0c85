/*
 * Wraps a banner ad object obtained from the ads manager behind the banners-provider interface,
 * turning its load, show, click and revenue callbacks into analytics events, breadcrumbs and calls
 * on an optional banners listener. Callers set a key with setAdKey and compute sizes with
 * calculateBannerSizes before initBanners, which, on the UI thread, registers a lifecycle
 * listener, applies the size and key to the banner and installs the callback object; requestBanner
 * then starts a load. The mShowing and mShouldLogImpression flags, shared by onLoaded, notifyShow
 * and notifyHide, make each successful load log at most one "Banner Ad Impression", once the
 * banner is both loaded and visible.
 */
package com.privotec.ttplugins.adproviders.banners

import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.view.View

import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSizeFactory
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData

import org.json.JSONObject

class AdmobBannersProvider(serviceMap: TTPServiceManager.ServiceMap, adProvider: TTPAdProviderInternal) : TTPBannersAdProvider {
    private var mAppInfo: TTPAppInfo
    private var mAppLifeCycleMgr: TTPAppLifeCycleMgr
    /**
     * Set by initBanners only when a key is present; reported by isInitialized and never reset
     * here.
     */
    private var mInitialized = false
    private val mAdType: TTPAdType = TTPAdType.BANNERS

    var mAdProvider: TTPAdProviderInternal
    private var mAdKey: String? = null
    private var mAnalytics: Analytics? = null
    private var mAdsManager: TTPAdsManager
    val mImpressionHandler:TTPImpressionHandler
    var mBannersListener: TTPBannersListener? = null
    /**
     * The single banner instance taken from the ads manager at construction; every load, show,
     * hide and adaptive size query goes to it.
     */
    lateinit var mBannerAd: TTPBannerAd
    /**
     * True between notifyShow and notifyHide; onLoaded reads it to decide whether to log the
     * impression now or defer it.
     */
    var mShowing = false
    /**
     * Being lateinit, calculateBannerSizes must run before the UI block of initBanners,
     * getHeightInPixels or getRealBannerSize, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var realBannerAdSize: TTPAdSize
    private lateinit var houseAdSize: TTPAdSize
    /**
     * Pending-impression flag: set on every successful load and cleared once that impression is
     * logged, either in onLoaded or in notifyShow.
     */
    var mShouldLogImpression = false

    /**
     * Analytics payload rebuilt on each successful load; it is null before the first load, so a
     * click logged before then carries no extra info.
     */
    var mAdditionalInfo: JSONObject? = null

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        mAdProvider = adProvider
        mImpressionHandler = TTPImpressionHandler(serviceMap, mAdType)
        mAnalytics = serviceMap.getService(Analytics::class.java)
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)
        mBannerAd = mAdsManager.getBannerAd()
    }

    /**
     * Reports false when no Analytics service was found, which turns off every debug request,
     * loaded and ready event below.
     */
    internal fun getDebugEvents():Boolean{
        return  if (mAnalytics != null) mAnalytics!!.isDebugEvents else false
    }

    override fun isInitialized(): Boolean {
        return mInitialized
    }

    override fun initBanners() {
        Log.v(TAG, "initBannersService:key=" + mAdKey)


        // A null or empty key leaves the provider uninitialized, and no size, ad unit id or
        // callback object is applied to the banner.
        if (TextUtils.isEmpty(mAdKey)) {
            Log.v(TAG, "initBannersService: already initialized or empty key")
            return
        }
        mInitialized = true

        // The banner setup and lifecycle registration run on the activity's UI thread, possibly
        // after this method returns, so mInitialized is already true while they are pending.
        mAppInfo.activity.runOnUiThread {
            mAppLifeCycleMgr.register(BannersLifecycleListener(this))
            mBannerAd.setAdSize(realBannerAdSize)
            mBannerAd.setAdUnitId(mAdKey?:"")
            mBannerAd.setListener(object : TTPBannerAdListener{
                override fun onLoaded(
                    adapterStatus: TTPAd,
                    revenue: Double?
                ) {
                    // Marks this load as owing an impression; cleared below if the banner is
                    // already visible, otherwise left for notifyShow.
                    mShouldLogImpression = true
                    Log.d(TAG, "AdListener:: onAdLoaded:adNetwork=" + adapterStatus.getAdNetwork())
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdLoaded:adNetwork=" + adapterStatus.getAdNetwork())

                    mAdditionalInfo = JSONObject()
                    mAdditionalInfo?.let {
                        // adNetwork reads the network from mBannerAd rather than from
                        // adapterStatus.
                        it.put("adProvider", adNetwork)
                    }

                    // Example: a load arriving while hidden leaves the flag true and logs nothing;
                    // a later notifyShow logs it and clears the flag, so a second notifyShow
                    // without a new load logs nothing more.
                    if(mShowing){
                        Log.d(TAG, "local log - adShow , params - " + mImpressionHandler.getAdShowEventParameters(adapterStatus))
                        Log.d(TAG, "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, adapterStatus.getAdNetwork()))
                        mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
                        mShouldLogImpression = false
                    }
                    else{
                        Log.d(TAG, "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing")
                    }

                    // On success the ready event carries true and the revenue; the failure path
                    // sends false, null revenue and the error message.
                    if(getDebugEvents()){
                        mAdProvider.sendAdLoadedInfo(mAdType, adapterStatus.getAdapterResponseInfo())
                        mAdProvider.sendAdReadyEvent(true, adNetwork, mAdType, adapterStatus, revenue)
                    }

                    if(mBannersListener != null){
                        mBannersListener!!.onAdLoaded(adapterStatus.getAdNetwork())
                    }
                }

                override fun onFailedToLoad(
                    adapterStatus: TTPAd,
                    errorMsg: String?
                ) {
                    Log.d(TAG, "AdListener:: onAdFailedToLoad - $errorMsg")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdFailedToLoad:adNetwork=" + adapterStatus.getAdNetwork())

                    if(getDebugEvents()){
                        mAdProvider.sendAdLoadedInfo(mAdType, adapterStatus.getAdapterResponseInfo())
                        mAdProvider.sendAdReadyEvent(false, adNetwork, mAdType, adapterStatus, null, errorMsg)
                    }

                    if(mBannersListener != null){
                        // A null error message reaches the listener as "no message".
                        mBannersListener!!.onAdFailedToLoad(if(errorMsg != null) errorMsg else "no message")
                    }
                }

                // The banner's shown callback is forwarded to the listener as onAdOpened.
                override fun onShown(adapterStatus: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=" + adapterStatus.getAdNetwork())
                    if(mBannersListener != null){
                        mBannersListener!!.onAdOpened()
                    }
                }

                override fun onClosed(adapterStatus: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClosed")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=" + adapterStatus.getAdNetwork())
                    if(mBannersListener != null){
                        mBannersListener!!.onAdClosed()
                    }
                }

                override fun onImpression(adapterStatus: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdImpression")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdImpression:adNetwork=" + adapterStatus.getAdNetwork())
                    if(mBannersListener != null){
                        mBannersListener!!.onAdImpression()
                    }
                }

                override fun onClick(adapterStatus: TTPAd) {
                    Log.v(TAG, "AdListener:: onAdClicked")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=" + adapterStatus.getAdNetwork())
                    // The click goes to analytics, with the payload from the latest load, before
                    // the listener hears of it.
                    logClick()
                    if(mBannersListener != null){
                        mBannersListener!!.onAdClicked()
                    }
                }

                override fun onILRDDataReceived(adapterStatus: TTPAd, ilrd: TTPILRDData) {
                    Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrd.revenue)

                    // Revenue data is processed by the impression handler first, then converted
                    // into Unity-oriented parameters for the listener.
                    mImpressionHandler.handleImpression(adapterStatus, ilrd)

                    if(mBannersListener != null){
                        mBannersListener!!.onILRD(mImpressionHandler.createILRDParametersForUnity(ilrd, adapterStatus.getAdNetwork()))
                    }
                }
            })
        }

    }

    /**
     * Only stores the key; it is applied when initBanners next runs and passed on each
     * requestBanner call.
     */
    override fun setAdKey(adKey: String?) {
        mAdKey = adKey
    }

    override fun setListener(listener: TTPBannersListener?) {
        mBannersListener = listener
    }

    override fun requestBanner() {
        if(getDebugEvents()){
            mAdProvider.sendAdRequestEvent(mAdType)
        }
        // The stored key is passed as is, possibly null, while initBanners set the ad unit id with
        // null mapped to an empty string.
        mBannerAd.loadAd(mAdKey)
    }

    internal val adNetwork: String
        get() {
            return mBannerAd.getAdNetwork()
        }

    internal fun logClick() {
        mAdProvider.logAnalytics("Banner Ad Click", mAdditionalInfo)
    }

    override fun getAdView(): View {
        return mBannerAd.getAdView()
    }

    /**
     * mShowing is set before the pending check, so a load arriving after this call logs its
     * impression at once in onLoaded.
     */
    override fun notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = $mShouldLogImpression")
        mShowing = true
        mBannerAd.notifyShow()

        if(mShouldLogImpression){
            Log.d(TAG, "local log - adShow , params - " + mImpressionHandler.getAdShowEventParameters(mBannerAd))
            Log.d(TAG, "local log - custom_ad_impression , params - " + mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mBannerAd.getAdNetwork()))
            mAdProvider.logAnalytics("Banner Ad Impression", mAdditionalInfo)
            mShouldLogImpression = false
        }
    }

    /**
     * The banner is told to hide before mShowing is cleared; from then on loads only set the
     * pending flag.
     */
    override fun notifyHide() {
        Log.v(TAG, "notifyHide::")
        mBannerAd.notifyHide()
        mShowing = false
    }

    /**
     * Example: landscape true gives generic landscape sizes for both the house and the real
     * banner; false gives a generic portrait house size and an adaptive size computed from the
     * banner for the real one.
     */
    override fun calculateBannerSizes(landscape: Boolean) {
        Log.d(TAG, "calculateBannerSizes:landscape=" + landscape)

        houseAdSize = TTPAdSizeFactory.createGenericAdSize(mAppInfo.activity, landscape)

        realBannerAdSize = when(landscape){
            true ->  TTPAdSizeFactory.createGenericAdSize(mAppInfo.activity, true)
            false ->  TTPAdSizeFactory.createAdaptiveBannersAdSize(mBannerAd)
        }
    }

    /**
     * Height in pixels comes from the real banner size, resolved against the current activity.
     */
    override fun getHeightInPixels(): Int {
        return realBannerAdSize.getHeightInPixels(mAppInfo.activity)
    }

    override fun getHouseAdsBannerSize(): Pair<Int, Int> {
        return calculateAdSize(houseAdSize)
    }

    override fun getRealBannerSize(): Pair<Int, Int> {
        return calculateAdSize(realBannerAdSize)
    }

    /**
     * Packs width first and height second into an Android Pair, the shape both size getters
     * return.
     */
    private fun calculateAdSize(adSize: TTPAdSize): Pair<Int, Int> {
        return Pair(adSize.getWidth(), adSize.getHeight())
    }

    /**
     * Both methods only build parameters describing the current banner through the impression
     * handler and send nothing; the impression event gets null as its first argument.
     */
    override fun getAdShowEventParameters(): JSONObject {
        return mImpressionHandler.getAdShowEventParameters(mBannerAd)
    }

    override fun createFirebaseAdImpressionEvent(): JSONObject {
        return mImpressionHandler.createFirebaseCustomAdImpressionEvent(null, mBannerAd.getAdNetwork())
    }

    companion object {
        const val TAG = "AdmobBannersProvider"
    }
}
