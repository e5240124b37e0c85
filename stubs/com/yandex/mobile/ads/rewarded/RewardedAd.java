/* Stand-in for the Yandex Mobile Ads SDK's RewardedAd: only the members this project calls; not the vendor's code. */
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * show displays nothing, just firing shown, impression, a fixed 1-amount reward and dismissed;
 * Yandex's ad shows full-screen.
 */
public class RewardedAd {
    private final String adUnitId;
    private RewardedAdEventListener listener;
    private boolean shown;

    RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        RewardedAdEventListener l = listener;
        boolean alreadyShown = shown;
        shown = true;
        if (l == null) {
            return;
        }
        if (alreadyShown) {
            l.onAdFailedToShow(new AdError("ad for " + adUnitId + " was already shown"));
            return;
        }
        l.onAdShown();
        l.onAdImpression(new ImpressionData("{\"adUnitId\":\"" + adUnitId + "\"}"));
        l.onRewarded(new Reward(1, "reward"));
        l.onAdDismissed();
    }
}
