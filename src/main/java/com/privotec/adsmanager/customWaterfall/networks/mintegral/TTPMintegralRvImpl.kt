/*
 * Wraps a Mintegral rewarded-video handler so it can serve as one network in the custom
 * rewarded-video waterfall. Setup mirrors the interstitial wrapper: placement and CPM come from
 * the provider data and the ad unit from the additional configuration. The handler and its
 * listener are then created on the UI thread. Load, display, click, hide and failure events all go
 * through the interstitial delegate. The rewarded-video delegate is called only to grant a reward
 * when a view completes. load and show post their SDK calls to the UI thread and rely on the
 * listener for results.
 */
package com.privotec.adsmanager.customWaterfall.networks.mintegral

import android.util.Log

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.privotec.adsmanager.TTPPrecisionType
import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvDefinition
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration

class TTPMintegralRvImpl(serviceMap: TTPServiceManager.ServiceMap, interstitialDelegate: TTPCustomWaterfallInterstitialDelegate, rvDelegate: TTPCustomWaterfallRvAdDelegate, providerData: TTPCustomProviderData) : TTPCustomWaterfallRvDefinition {


    companion object {
        private const val TAG = "TTPCustomRvMintegralImpl"
    }

    /**
     * Set only in the UI-thread block in init, when the rewarded ad-unit entry is non-empty; load
     * and show both read it once it is set, and report a failure before that.
     */
    private lateinit var mMBRvlVideoHandler: MBRewardVideoHandler
    override var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate
    /**
     * Receives only onRewardUser; every other event goes to interstitialDelegate.
     */
    override var rvDelegate: TTPCustomWaterfallRvAdDelegate
    override var cpmValue: Float
    override var placementId: String

    private val mAppInfo: TTPAppInfo

    init {
        this.interstitialDelegate = interstitialDelegate
        this.rvDelegate = rvDelegate
        // A missing CPM becomes 0, making every reported impression value zero.
        cpmValue = providerData.cpm ?: 0.0f
        this.placementId = providerData.placementId

        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        val config = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        // Read from its own configuration key, separate from the interstitial ad unit, so each
        // format resolves its own unit.
        val mintegralAdUnitId = config.optString("mintegralRvAdUnit")
        if (mintegralAdUnitId.isNotEmpty()) {
            Log.d(TAG, "init: mintegralRvPlacementId=$placementId adUnit=$mintegralAdUnitId")
            // On the UI thread this block runs immediately; from any other thread it runs after
            // the constructor returns.
            mAppInfo.getActivity().runOnUiThread {
                mMBRvlVideoHandler = MBRewardVideoHandler(mAppInfo.getActivity(), mintegralAdUnitId, placementId)
                mMBRvlVideoHandler.setRewardVideoListener(object : RewardVideoListener {
                    /**
                     * 广告load成功回调
                     * Callback for successful ad load.
                     */
                    override fun onLoadSuccess(mBridgeIds: MBridgeIds) {
                        // Only logged; readiness is signalled from onVideoLoadSuccess once the
                        // video itself has loaded.
                        Log.d(TAG, "onLoadSuccess: placementId=$placementId, ids=$mBridgeIds")
                    }

                    /**
                     * 视频广告加载成功回调
                     * Callback for successful video ad load.
                     */
                    override fun onVideoLoadSuccess(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onVideoLoadSuccess: placementId=$placementId")
                        // Like every event except the reward, load success is reported through
                        // interstitialDelegate.
                        this@TTPMintegralRvImpl.interstitialDelegate.didLoad(TTPCustomNetworkTypes.Mintegral)
                    }

                    /**
                     * 视频广告加载失败回调
                     * @param errorMsg
                     * Callback for failed video ad load.
                     * @param errorMsg
                     */
                    override fun onVideoLoadFail(mBridgeIds: MBridgeIds, errorMsg: String) {
                        Log.d(TAG, "onResourceLoadFail: placementId=$placementId, errorMsg=$errorMsg" + " ids=" + mBridgeIds)
                        // The SDK error text is forwarded unchanged as the load-failure reason.
                        this@TTPMintegralRvImpl.interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.Mintegral, errorMsg)
                    }

                    /**
                     * 广告播放出错回调
                     * @param errorMsg
                     * Callback for ad playback error.
                     * @param errorMsg
                     */
                    override fun onShowFail(mBridgeIds: MBridgeIds, errorMsg: String) {
                        Log.e(TAG, "onShowFail errorMsg: $errorMsg $mBridgeIds")
                        // Wrapped in an Error, the same form show uses when no video is ready.
                        this@TTPMintegralRvImpl.interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.Mintegral, Error(errorMsg))
                    }

                    /**广告展示回调*/
                    override fun onAdShow(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onAdShow: ${mBridgeIds.toString()}, adValue = ${cpmValue / 1000.0f}")
                        // The per-impression value is the CPM divided by 1000: a CPM of 12.0
                        // yields 0.012 USD, marked as publisher-provided.
                        val adValue = TTPCustomAdValue(cpmValue / 1000.0f, "USD", TTPPrecisionType.publisherProvided.descritpion)
                        this@TTPMintegralRvImpl.interstitialDelegate.didDisplay(TTPCustomNetworkTypes.Mintegral, adValue)
                    }

                    /**广告关闭回调
                     * @param rewardInfo 奖励信息
                     */
                    override fun onAdClose(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
                        Log.d(TAG, "onAdClose ${mBridgeIds.toString()}")
                        // A reward is granted only for a completed view, and before didHide, so
                        // the reward callback always comes before the hide. rewardAmount is
                        // converted with toInt before it is passed on.
                        if (rewardInfo.isCompleteView) {
                            this@TTPMintegralRvImpl.rvDelegate.onRewardUser(TTPCustomNetworkTypes.Mintegral, rewardInfo.rewardAmount.toInt(), rewardInfo.rewardName)
                        }
                        this@TTPMintegralRvImpl.interstitialDelegate.didHide(TTPCustomNetworkTypes.Mintegral)
                    }

                    /**
                     * 视频广告点击回调
                     * Callback for video ad click.
                     */
                    override fun onVideoAdClicked(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onVideoAdClicked ${mBridgeIds.toString()}")
                        // Clicks on the video are reported as ordinary clicks.
                        this@TTPMintegralRvImpl.interstitialDelegate.didClick(TTPCustomNetworkTypes.Mintegral)
                    }

                    /**
                     * 视频广告播放完毕回调
                     * Callback for video playback completion.
                     */
                    override fun onVideoComplete(mBridgeIds: MBridgeIds) {
                        // This and onEndcardShow only log; whether the view completed is read from
                        // rewardInfo at close time instead.
                        Log.d(TAG, "onVideoComplete ${mBridgeIds.toString()}")
                    }

                    /**
                     * 视频播放完毕看到endcard的回调
                     * Callback for viewing the endcard after video playback is complete.
                     */
                    override fun onEndcardShow(mBridgeIds: MBridgeIds) {
                        Log.d(TAG, "onEndcardShow ${mBridgeIds.toString()}")
                    }
                })
            }
        }
    }

    /**
     * Returns at once; the outcome arrives through onVideoLoadSuccess or onVideoLoadFail, or, with
     * no handler, as a load failure.
     */
    override fun load() {
        Log.d(TAG, "loadRv placementId=$placementId")
        mAppInfo.getActivity().runOnUiThread {
            if (::mMBRvlVideoHandler.isInitialized) {
                mMBRvlVideoHandler.load()
            } else {
                interstitialDelegate.didFailedToLoad(TTPCustomNetworkTypes.Mintegral, "mintegral failed to load because there is no rv ad unit")
            }
        }
    }

    override fun show() {
        // isReady is checked on the calling thread. With no ready video, the failure is reported
        // synchronously and show is not posted.
        if (::mMBRvlVideoHandler.isInitialized && mMBRvlVideoHandler.isReady()) {
            mAppInfo.getActivity().runOnUiThread {
                mMBRvlVideoHandler.show()
            }
        } else {
            interstitialDelegate.didFailToDisplay(TTPCustomNetworkTypes.Mintegral, Error("mintegral failed to show because there is no available rv"))
        }
    }
}
