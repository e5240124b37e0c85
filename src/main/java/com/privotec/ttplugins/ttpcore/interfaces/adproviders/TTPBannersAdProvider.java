/*
 * The host-facing banner controller. In the tests of its banner implementation, initBanners takes
 * effect only after setAdKey, and sizes are read after calculateBannerSizes. Repeated notifyShow
 * calls reach the banner each time but log one impression.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;
import android.view.View;

import org.json.JSONObject;

/**
 * What the host calls on the banners.
 */
public interface TTPBannersAdProvider {
    boolean isInitialized();

    void initBanners();

    void setAdKey(String adKey);

    void setListener(TTPBannersListener listener);

    void requestBanner();

    View getAdView();

    void notifyShow();

    void notifyHide();

    void calculateBannerSizes(boolean landscape);

    int getHeightInPixels();

    Pair<Integer, Integer> getHouseAdsBannerSize();

    Pair<Integer, Integer> getRealBannerSize();

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
