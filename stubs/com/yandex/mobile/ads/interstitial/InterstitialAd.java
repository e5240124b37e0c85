/* Stand-in for the Yandex Mobile Ads SDK's InterstitialAd: only the members this project calls; not the vendor's code. */
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * show displays nothing here, firing shown, impression and dismissed at once; Yandex's ad shows
 * full-screen.
 */
public class InterstitialAd {
    private final String adUnitId;
    private InterstitialAdEventListener listener;
    private boolean shown;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        InterstitialAdEventListener l = listener;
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
        l.onAdDismissed();
    }
}
