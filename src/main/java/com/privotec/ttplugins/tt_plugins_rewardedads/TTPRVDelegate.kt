package com.privotec.ttplugins.tt_plugins_rewardedads

/**
 * What the host hears of a location's readiness and of a show that failed.
 */
interface TTPRVDelegate {
    fun adIsReady(location: String)

    fun adIsNotReady(location: String)

    fun onShowFailed()
}
