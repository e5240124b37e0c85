/*
 * Each campaign event becomes one debug log line named after the callback, and nothing else
 * happens.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign.android;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.TTPNativeCampaignDelegate;

/**
 * Used when the host has no messenger: logs the campaign's news.
 */
public class TTPAndroidNativeCampaignDelegate implements TTPNativeCampaignDelegate {
    /**
     * This single tag lets all three lines be filtered together in logcat.
     */
    private static final String TAG = "TTPAndroidNativeCampaign";

    @Override
    public void onIsReady() {
        Log.d(TAG, "onIsReady");
    }

    @Override
    public void onRequestShow() {
        Log.d(TAG, "onRequestShow");
    }

    @Override
    public void onRequestHide() {
        Log.d(TAG, "onRequestHide");
    }
}
