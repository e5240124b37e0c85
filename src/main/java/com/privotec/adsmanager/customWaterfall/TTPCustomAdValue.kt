/*
 * Carries a revenue amount together with its currency and precision text, all kept mutable.
 */
package com.privotec.adsmanager.customWaterfall

class TTPCustomAdValue(
    var revenue: Float,
    var currency: String,
    var precision: String
)
