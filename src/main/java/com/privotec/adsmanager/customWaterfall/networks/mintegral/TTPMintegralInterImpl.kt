/*
 * Wraps a Mintegral new-interstitial handler so it can serve as one network in the custom
 * interstitial waterfall. The constructor reads the placement and CPM from the provider data and
 * looks up the ad unit in the additional configuration. Then, on the UI thread, it builds the
 * handler and attaches a listener. load and show post their SDK calls to the UI thread and return
 * at once. Results arrive later through the listener, which turns SDK events into calls on the
 * interstitial delegate, tagged with the Mintegral network type. Without the handler, load and
 * show report a failure.
 */
package com.privotec.adsmanager.customWaterfall.networks.mintegral

import android.util.Log

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDefinition
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration

class TTPMintegralInterImpl(serviceMap: TTPServiceManager.ServiceMap, interstitialDelegate: TTPCustomWaterfallInterstitialDelegate, providerData: TTPCustomProviderData) : TTPCustomWaterfallInterstitialDefinition {

    companion object {
        private const val TAG = "TTPCustomInterMintegralImpl"
    }

    /**
     * Assigned only inside the UI-thread block in init, and only when the configured ad unit is
     * non-empty; load and show both read it once it is set, and report a failure before that.
     */
    private lateinit var mMBInterstitalVideoHandler: MBNewInterstitialHandler
    var serviceMap: TTPServiceManager.ServiceMap
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate
    override var cpmValue: Float
    override var placementId: String

    private val mAppInfo: TTPAppInfo

    init {
        this.serviceMap = serviceMap
        this.interstitialDelegate = interstitialDelegate
        // A missing CPM becomes 0, so every impression from this instance then reports zero
        // revenue.
        cpmValue = providerData.cpm ?: 0.0f
        this.placementId = providerData.placementId

        mAppInfo = this.serviceMap.getService(TTPAppInfo::class.java)
        val config = this.serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        // The handler and its listener are built only when this ad-unit entry is non-empty; the
        // placement from the provider data is passed alongside it.
        val mintegralAdUnitId = config.optString("mintegralInterAdUnit")
        if (mintegralAdUnitId.isNotEmpty()) {
            Log.d(TAG, "init: mintegralInterPlacementId=$placementId adUnit=$mintegralAdUnitId")
            // On the UI thread this block runs immediately; from any other thread it runs later,
            // after the constructor has returned.
            mAppInfo.getActivity().runOnUiThread {
                mMBInterstitalVideoHandler = MBNewInterstitialHandler(mAppInfo.getActivity(), mintegralAdUnitId, placementId)
                mMBInterstitalVideoHandler.setInterstitialVideoListener(object : NewInterstitialListener {
                    /**
                     * 广告load成功回调
                     * Callback for successful ad load.
                     */
                    override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?) {
                        // Only logged: the waterfall is told the ad is loaded later, in
                        // onResourceLoadSuccess, once the ad resources are ready.
                        Log.d(TAG, "onLoadCampaignSuccess: placementId=$placementId")
                    }

                    /**
                     * 广告资源加载成功回调
                     * Callback for successful ad resource load.
                     */
                    override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onResourceLoadSuccess: placementId=$placementId")
                        // This is the single point where a successful load reaches the delegate.
                        this@TTPMintegralInterImpl.interstitialDelegate.didLoad(TTPCustomNetworkTypes.Mintegral)
                    }

                    /**
                     * 广告资源加载失败回调
                     * @param errorMsg
                     * Callback for ad resource load failure.
                     * @param errorMsg
                     */
                    override fun onResourceLoadFail(mBridgeIds: MBridgeIds, errorMsg: String) {
                        Log.d(TAG, "onResourceLoadFail errorMsg: placementId=$placementId, errorMsg=$errorMsg" + " ids=" + mBridgeIds)
                        // The SDK's error text is passed through unchanged as the load-failure
                        // reason.
                        this@TTPMintegralInterImpl.interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.Mintegral, errorMsg)
                    }

                    /**
                     * 播放出错回调
                     * @param errorMsg
                     * Callback for playback error.
                     * @param errorMsg
                     */
                    override fun onShowFail(mBridgeIds: MBridgeIds, errorMsg: String) {
                        Log.e(TAG, "onShowFail: $errorMsg $mBridgeIds")
                        // SDK display failures use the same delegate call as show does when no ad
                        // is ready, both wrapping a message in an Error.
                        this@TTPMintegralInterImpl.interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.Mintegral, Error(errorMsg))
                    }

                    /**广告展示回调*/
                    override fun onAdShow(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onAdShow: adValue = ${cpmValue / 1000.0f}")
                        // The CPM is per thousand impressions, so one impression is worth cpmValue
                        // / 1000: a CPM of 5.0 is reported as 0.005 USD with publisher-provided
                        // precision.
                        val adValue = TTPCustomAdValue(cpmValue / 1000.0f, "USD", TTPPrecisionType.publisherProvided.descritpion)
                        this@TTPMintegralInterImpl.interstitialDelegate.didDisplay(TTPCustomNetworkTypes.Mintegral, adValue)
                    }

                    /**广告关闭回调
                     * @param rewardInfo 奖励信息
                     */
                    override fun onAdClose(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
                        Log.d(TAG, "onAdClose: ")
                        // Closing always maps to didHide; the reward info is not used for
                        // interstitials.
                        this@TTPMintegralInterImpl.interstitialDelegate.didHide(TTPCustomNetworkTypes.Mintegral)
                    }

                    /**广告点击回调*/
                    override fun onAdClicked(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onAdClicked:")
                        this@TTPMintegralInterImpl.interstitialDelegate.didClick(TTPCustomNetworkTypes.Mintegral)
                    }

                    /**
                     * 视频广告播放完毕回调
                     * Callback for video playback completion.
                     */
                    override fun onVideoComplete(mBridgeIds: MBridgeIds?) {
                        // This callback and the two below only log and never reach the delegate.
                        Log.d(TAG, "onVideoComplete")
                    }

                    /**
                     * 用户需要点击插屏广告才可获得奖励回调，此回调可以发放奖励
                     * Callback for the reward upon clicking the interstitial ad.
                     */
                    override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                        Log.d(TAG, "onAdCloseWithNIReward")
                    }

                    /**
                     * 视频播放完毕看到endcard的回调
                     * Callback for viewing the endcard after the video playback is complete.
                     */
                    override fun onEndcardShow(mBridgeIds: MBridgeIds?) {
                        Log.d(TAG, "onEndcardShow")
                    }
                })
            }
        }
    }

    /**
     * With a handler, reports no result itself; success or failure comes back later through
     * onResourceLoadSuccess or onResourceLoadFail. Without one, the load fails at once.
     */
    override fun load() {
        Log.d(TAG, "loadInter placementId=$placementId")
        mAppInfo.getActivity().runOnUiThread {
            if (::mMBInterstitalVideoHandler.isInitialized) {
                mMBInterstitalVideoHandler.load()
            } else {
                interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.Mintegral, "mintegral failed to load because there is no inter ad unit")
            }
        }
    }

    override fun show() {
        // Readiness is checked on the calling thread before anything is posted. When the handler
        // has no ready ad, the failure goes to the delegate synchronously and no show is
        // attempted.
        if (::mMBInterstitalVideoHandler.isInitialized && mMBInterstitalVideoHandler.isReady()) {
            mAppInfo.getActivity().runOnUiThread {
                mMBInterstitalVideoHandler.show()
            }
        } else {
            interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.Mintegral, Error("mintegral failed to show because there is no available inter"))
        }
    }
}
