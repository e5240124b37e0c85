/*
 * Each campaign event goes to the host as a message named by one of the three constants, always
 * with an empty string as payload. The messenger is fixed at construction and used for every call.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign.unity;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

/**
 * Sends the campaign's news to the host (the game).
 */
public class TTPUnityNativeCampaignDelegate implements TTPNativeCampaignDelegate {
    /**
     * These strings are sent as the message name, so the host's handlers must use exactly the same
     * text.
     */
    public static final String ON_IS_READY = "OnNativeCampaignIsReady";
    public static final String ON_REQUEST_SHOW = "OnNativeCampaignRequestShow";
    public static final String ON_REQUEST_HIDE = "OnNativeCampaignRequestHide";

    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityNativeCampaignDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onIsReady() {
        mUnityMessenger.unitySendMessage(ON_IS_READY, "");
    }

    @Override
    public void onRequestShow() {
        mUnityMessenger.unitySendMessage(ON_REQUEST_SHOW, "");
    }

    @Override
    public void onRequestHide() {
        mUnityMessenger.unitySendMessage(ON_REQUEST_HIDE, "");
    }
}
