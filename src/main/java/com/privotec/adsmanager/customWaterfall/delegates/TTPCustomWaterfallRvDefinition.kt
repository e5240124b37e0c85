/*
 * Adds a rewarded delegate to the interstitial entry contract.
 */
package com.privotec.adsmanager.customWaterfall.delegates

interface TTPCustomWaterfallRvDefinition : TTPCustomWaterfallInterstitialDefinition {
    var rvDelegate: TTPCustomWaterfallRvAdDelegate
}
