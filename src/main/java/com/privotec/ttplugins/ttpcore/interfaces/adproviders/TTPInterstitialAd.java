/*
 * A full screen ad: a listener is set, an ad is loaded for a key, and the ad is then shown over an
 * activity.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPInterstitialAd extends TTPAd {
    void loadAd(String key);

    void show(Activity activity);

    void setAdListener(TTPInterstitialAdListener adListener);
}
