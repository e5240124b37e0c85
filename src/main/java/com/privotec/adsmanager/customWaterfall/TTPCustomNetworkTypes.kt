/*
 * Enumerates the supported custom waterfall networks, each with a lowercase provider key, a
 * description and a class-name string.
 */
package com.privotec.adsmanager.customWaterfall

enum class TTPCustomNetworkTypes(
    val provider: String, val description: String, val className: String) {
    Mintegral("mintegral", "internal-mintegral", "Mintegral"),
    AppLovin("applovin", "internal-applovin", "Applovin"),
    IronSource("ironsource", "internal-ironsource", "IronSource"),
    UnityAds("unityads", "internal-unity", "UnityAds"),
    Yandex("yandex", "internal-yandex", "Yandex");

    companion object {
        /**
         * Matches on the provider key only and is case-sensitive, so "AppLovin" or an unknown
         * string returns null.
         */
        fun fromRawString(rawValue: String): TTPCustomNetworkTypes? {
            return values().firstOrNull{it.provider == rawValue }
        }
    }
}
