/*
 * Receives one reward as an amount, a type and a custom data string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPRewardedAdsListener {
    void onUserEarnedReward(int amount, String type, String customData);
}
