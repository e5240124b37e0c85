/*
 * One rewarded ad slot, with separate listeners for ad events and for rewards. It loads by key,
 * shows for a named location, and builds the parameters for show and impression events.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/**
 * One rewarded ad of one location.
 */
public interface TTPRewardedAdsProvider {
    void setListener(TTPInterstitialsListener listener);

    void setListener(TTPRewardedAdsListener listener);

    boolean loaded();

    void show(String location);

    void loadAd(String key);

    JSONObject getAdShowEventParameters();

    JSONObject createFirebaseAdImpressionEvent();
}
