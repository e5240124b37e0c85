/* Stand-in for the Yandex Mobile Ads SDK's RewardedAdLoader: only the members this project calls; not the vendor's code. */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

/**
 * loadAd fetches nothing and answers synchronously, succeeding for any non-empty unit once
 * initialized; Yandex's loader requests ads asynchronously over the network.
 */
public class RewardedAdLoader {
    private static final int ERROR_NOT_INITIALIZED = 1;
    private static final int ERROR_INVALID_REQUEST = 2;

    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        RewardedAdLoadListener l = listener;
        if (l == null) {
            return;
        }
        String unitId = configuration == null ? null : configuration.getAdUnitId();
        if (!MobileAds.isInitialized()) {
            l.onAdFailedToLoad(new AdRequestError(ERROR_NOT_INITIALIZED, "SDK not initialized"));
        } else if (unitId == null || unitId.isEmpty()) {
            l.onAdFailedToLoad(new AdRequestError(ERROR_INVALID_REQUEST, "ad unit id must be non-empty"));
        } else {
            l.onAdLoaded(new RewardedAd(unitId));
        }
    }
}
