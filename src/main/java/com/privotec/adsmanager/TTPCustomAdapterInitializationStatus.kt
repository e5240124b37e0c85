/*
 * Holds one custom network's initialization outcome and latency; both status and latency can be
 * changed after creation.
 */
package com.privotec.adsmanager

import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes

data class TTPCustomAdapterInitializationStatus(
    val network: TTPCustomNetworkTypes,
    var status: Boolean,
    var latency: Long
)
