/*
 * Resume and pause go to the provider's mBannerAd, read afresh on each call, so they reach
 * whichever banner the provider holds at that moment.
 */
package com.privotec.ttplugins.adproviders.banners

import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

/**
 * Passes the host's pauses and resumes on to the banner.
 */
class BannersLifecycleListener(private val bannersProvider: AdmobBannersProvider) : AppLifeCycleOptionalListener() {
    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        bannersProvider.mBannerAd.onResume()
    }

    override fun onPaused() {
        bannersProvider.mBannerAd.onPause()
    }
}
