/*
 * Callback contract that TTPIronSourceImpl uses to forward IronSource interstitial events to the
 * subscriber registered for each placement id.
 */
package com.privotec.adsmanager.customWaterfall.networks.ironsource

import com.ironsource.mediationsdk.logger.IronSourceError

interface TTPIronSourceInterListener {
    fun onInterstitialAdReady(adPlacementId: String?)
    fun onInterstitialAdLoadFailed(adPlacementId: String?, error: IronSourceError?)
    fun onInterstitialAdOpened(adPlacementId: String?)
    fun onInterstitialAdShowFailed(adPlacementId: String?, error: IronSourceError?)
    fun onInterstitialAdClicked(adPlacementId: String?)
    fun onInterstitialAdClosed(adPlacementId: String?)
}
