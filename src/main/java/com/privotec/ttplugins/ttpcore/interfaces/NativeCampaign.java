package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * What the host calls on the native video campaign.
 */
public interface NativeCampaign {
    String getProperties(String videoDisplayName);

    void onShown(String videoDisplayName, String location);

    void onHidden(String videoDisplayName);

    void onClicked(String videoDisplayName);

    boolean isReady(String videoDisplayName);
}
