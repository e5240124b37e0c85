/*
 * Declares the rewarded-video callbacks that TTPIronSourceRvImpl implements to forward IronSource
 * events to its delegates; every callback takes a nullable string, and the two failure callbacks
 * also take an IronSourceError.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError

interface TTPIronSourceRvListener {

    fun onRewardedVideoAdLoadSuccess(p0: String?)

    fun onRewardedVideoAdLoadFailed(p0: String?, p1: IronSourceError?)

    fun onRewardedVideoAdOpened(p0: String?)

    fun onRewardedVideoAdShowFailed(p0: String?, p1: IronSourceError?)

    fun onRewardedVideoAdClicked(p0: String?)

    fun onRewardedVideoAdRewarded(p0: String?)

    fun onRewardedVideoAdClosed(p0: String?)


}
