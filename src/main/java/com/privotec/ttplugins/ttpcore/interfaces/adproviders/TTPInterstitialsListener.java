/*
 * Full screen ad events as the host sees them, each tagged with the network name. Impression
 * revenue arrives both as a JSON object and as a plain amount.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPInterstitialsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdFailedToShow(String error);

    void onAdShown(String adNetwork);

    void onAdClosed(String adNetwork);

    void onAdImpression(String adNetwork);

    void onAdClicked(String adNetwork);

    void onILRD(JSONObject ilrdParams);

    void onAdRevenueReceived(double revenue);
}
