/*
 * Describes the provider data each waterfall adapter receives: placement ID, nullable cpm and
 * network type, all writable.
 */
package com.privotec.adsmanager.customWaterfall

interface TTPCustomProviderDataProtocol {
    var placementId: String
    var cpm: Float?
    var provider: TTPCustomNetworkTypes
}
