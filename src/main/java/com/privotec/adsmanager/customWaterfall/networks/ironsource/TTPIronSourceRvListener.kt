/*
 * Declares the rewarded-video callbacks that TTPIronSourceRvImpl implements to forward IronSource
 * events to its delegates; every callback takes a nullable string, and the two failure callbacks
 * also take an IronSourceError.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError

interface TTPIronSourceRvListener {

    fun onRewardedVideoAdLoadSuccess(adPlacementId: String?)

    fun onRewardedVideoAdLoadFailed(adPlacementId: String?, error: IronSourceError?)

    fun onRewardedVideoAdOpened(adPlacementId: String?)

    fun onRewardedVideoAdShowFailed(adPlacementId: String?, error: IronSourceError?)

    fun onRewardedVideoAdClicked(adPlacementId: String?)

    fun onRewardedVideoAdRewarded(adPlacementId: String?)

    fun onRewardedVideoAdClosed(adPlacementId: String?)


}
