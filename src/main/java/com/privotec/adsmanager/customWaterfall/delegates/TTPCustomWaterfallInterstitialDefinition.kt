/*
 * Defines what each network's interstitial entry in a waterfall offers: a delegate, a price, a
 * placement, and load and show calls.
 */
package com.privotec.adsmanager.customWaterfall.delegates

interface TTPCustomWaterfallInterstitialDefinition {
    var interstitialDelegate: TTPCustomWaterfallInterstitialDelegate
    var cpmValue: Float
    var placementId: String
    fun load()
    fun show()
}
