/*
 * Pairs a waterfall adapter with its network type. As a data class, its equality and hashing use
 * both fields.
 */
package com.privotec.adsmanager.customWaterfall.adtypes

import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDefinition

data class TTPCustomNetwork(val networkAdapter: TTPCustomWaterfallInterstitialDefinition,
                            val networkType: TTPCustomNetworkTypes)
