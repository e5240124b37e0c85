package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * What a full screen ad reports to its owner.
 */
public interface TTPInterstitialAdListener {
    void onLoaded(TTPAd ad, Double revenue);

    void onFailedToLoad(TTPAd ad, String errorMsg);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onImpression(TTPAd ad);

    void onClick(TTPAd ad);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrd);

    void onShowFailed(String errorMsg);
}
