/*
 * Callbacks for a location's caching: started, finished, or failed to start.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

interface TTPRewardedAdCachingCallback {
    fun cachingStarted(location: String)

    fun cachingFinished(location: String)

    fun cachingFailedToStart(location: String)
}
