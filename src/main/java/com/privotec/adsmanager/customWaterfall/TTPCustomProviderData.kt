/*
 * A concrete, mutable holder of one waterfall entry's placement ID, optional cpm and network, as
 * the provider data protocol requires.
 */
package com.privotec.adsmanager.customWaterfall

data class TTPCustomProviderData(override var placementId: String, override var cpm: Float?, override var provider: TTPCustomNetworkTypes): TTPCustomProviderDataProtocol
