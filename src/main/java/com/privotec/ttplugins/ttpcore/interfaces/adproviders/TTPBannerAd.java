/*
 * A single banner from an ad network. It is given a unit id, size and listener, then loaded by
 * key. It is told when it is shown, hidden, paused and resumed, and it can report its adaptive
 * size.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

public interface TTPBannerAd extends TTPAd {
    void loadAd(String key);

    View getAdView();

    void setAdUnitId(String adUnitId);

    void setAdSize(TTPAdSize adSize);

    void setListener(TTPBannerAdListener listener);

    void onResume();

    void onPause();

    /** The adaptive banner's (width, height) in dp. */
    Pair<Integer, Integer> getAdaptiveBannerSize();

    void notifyShow();

    void notifyHide();
}
