/*
 * A full screen ad whose show also takes the listener that receives the reward.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPRewardedAd extends TTPInterstitialAd {
    void show(Activity activity, TTPRewardedAdsListener listener);
}
