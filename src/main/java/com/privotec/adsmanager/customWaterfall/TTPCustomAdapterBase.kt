/*
 * Gives every custom adapter an optional callback for reporting its initialization status, and its
 * own latency meter for timing that initialization.
 */
package com.privotec.adsmanager.customWaterfall

import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus

abstract class TTPCustomAdapterBase {
    var onInitializationFinished: ((TTPCustomAdapterInitializationStatus) -> Unit)? = null
    var latencyMeter = TTPCustomAdapterLatencyMeter()
}
