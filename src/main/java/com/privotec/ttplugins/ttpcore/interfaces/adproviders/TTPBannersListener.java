/*
 * Banner events as the host sees them: network names and errors as text, and impression revenue as
 * a ready-made JSON object.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

/**
 * The host's listener for banner events.
 */
public interface TTPBannersListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String error);

    void onAdOpened();

    void onAdClosed();

    void onAdImpression();

    void onAdClicked();

    void onILRD(JSONObject ilrdParams);
}
