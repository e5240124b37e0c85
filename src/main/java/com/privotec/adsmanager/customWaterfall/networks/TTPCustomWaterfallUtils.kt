/*
 * Reads an optional float from JSON and turns a missing or non-numeric value into null.
 */
package com.privotec.adsmanager.customWaterfall.networks

import org.json.JSONObject

object TTPCustomWaterfallUtils {
    fun parseFloatFrom(jsonObject: JSONObject, key: String): Float? {
        // org.json's optDouble returns NaN when the key is missing or the value cannot be coerced.
        // So "cpm": 2.5 or "2.5" gives 2.5f, while "abc" or no key gives null.
        val floatValue = jsonObject.optDouble(key).toFloat()
        return if (floatValue.isNaN()) null else floatValue
    }
}
