/*
 * Lists the callbacks a network entry sends back to its owner, each tagged with the network type.
 * A load failure is reported as text, a display failure as an Error, and a display carries the
 * ad's value.
 */
package com.privotec.adsmanager.customWaterfall.delegates

import com.privotec.adsmanager.customWaterfall.TTPCustomAdValue
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes

interface TTPCustomWaterfallInterstitialDelegate {
    fun didLoad(type: TTPCustomNetworkTypes)
    fun didFailedToLoad(type: TTPCustomNetworkTypes, error: String)
    fun didDisplay(type: TTPCustomNetworkTypes, adValue: TTPCustomAdValue)
    fun didFailToDisplay(type: TTPCustomNetworkTypes, error: Error)
    fun didHide(type: TTPCustomNetworkTypes)
    fun didClick(type: TTPCustomNetworkTypes)
}
