/*
 * Maps revenue precision categories to the upper-case description strings reported for them.
 */
package com.privotec.adsmanager

enum class TTPPrecisionType(val descritpion: String) {
    estimated("ESTIMATED"),
    publisherProvided("PUBLISHER_PROVIDED"),
    precise("PRECISE"),
    unknown("UNKNOWN");

    /**
     * Maps an integer code to a description: 1 gives ESTIMATED, 2 PUBLISHER_PROVIDED, 3 PRECISE,
     * and any other value, including 0, gives UNKNOWN. The constant it is called on does not
     * affect the result.
     */
    fun admobPrecision(precisionType: Int): String {
        return when(precisionType) {
            1 -> estimated.descritpion
            2 -> publisherProvided.descritpion
            3 -> precise.descritpion
            else-> {
                unknown.descritpion
            }
        }
    }
}
