/*
 * The three caching states, from not cached, through caching, to cached.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

enum class TTPRewardedAdsStatus {
    NotCached,
    Caching,
    Cached
}
