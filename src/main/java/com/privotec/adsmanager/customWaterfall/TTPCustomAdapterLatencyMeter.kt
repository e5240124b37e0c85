/*
 * Measures elapsed wall-clock milliseconds from start to endAndGetLatency.
 */
package com.privotec.adsmanager.customWaterfall

import java.util.Date

class TTPCustomAdapterLatencyMeter {
    private var startDate: Date? = null

    fun start() {
        startDate = Date()
    }

    fun endAndGetLatency(): Long {
        val latency = getLatency(Date())

        // Clearing the start means a second end without a new start logs a message and returns 0.
        startDate = null

        return latency
    }

    private fun getLatency(end: Date): Long {
        val start = startDate
        if (start == null) {
            println("TTPCustomAdapterLatencyMeter: meter was not started")
            return 0
        }

        return end.time - start.time
    }
}
