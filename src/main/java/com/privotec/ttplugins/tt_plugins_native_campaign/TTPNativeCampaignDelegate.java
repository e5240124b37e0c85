package com.privotec.ttplugins.tt_plugins_native_campaign;

/**
 * Who hears that the campaign is ready, or should be shown or hidden.
 */
public interface TTPNativeCampaignDelegate {
    void onIsReady();

    void onRequestShow();

    void onRequestHide();
}
