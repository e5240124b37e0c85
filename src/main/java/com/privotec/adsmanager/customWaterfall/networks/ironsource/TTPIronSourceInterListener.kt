/*
 * Callback contract that TTPIronSourceImpl uses to forward IronSource interstitial events to the
 * subscriber registered for each placement id.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError

interface TTPIronSourceInterListener {
    fun onInterstitialAdReady(p0: String?)
    fun onInterstitialAdLoadFailed(p0: String?, p1: IronSourceError?)
    fun onInterstitialAdOpened(p0: String?)
    fun onInterstitialAdShowFailed(p0: String?, p1: IronSourceError?)
    fun onInterstitialAdClicked(p0: String?)
    fun onInterstitialAdClosed(p0: String?)
}
