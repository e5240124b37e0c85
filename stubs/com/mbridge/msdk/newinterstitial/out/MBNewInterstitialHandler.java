/* Stand-in for the Mintegral SDK's MBNewInterstitialHandler: only the members this project calls; not the vendor's code. */
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

/**
 * load fetches nothing and reports success at once, and show displays nothing, just firing show
 * then close; Mintegral's handler loads over the network and shows a full-screen ad.
 */
public class MBNewInterstitialHandler {
    private final String unitId;
    private final String placementId;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean ready;

    public MBNewInterstitialHandler(Context context, String unitId, String placementId) {
        this.unitId = unitId;
        this.placementId = placementId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        String failure = null;
        if (!MBridgeSDK.isInitialized()) {
            failure = "SDK not initialized";
        } else if (unitId == null || unitId.isEmpty() || placementId == null || placementId.isEmpty()) {
            failure = "unitId and placementId must be non-empty";
        }
        if (failure == null) {
            ready = true;
        }
        NewInterstitialListener l = listener;
        if (l == null) {
            return;
        }
        if (failure == null) {
            l.onLoadCampaignSuccess(ids);
            l.onResourceLoadSuccess(ids);
        } else {
            l.onResourceLoadFail(ids, failure);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        boolean wasReady = ready;
        ready = false;
        NewInterstitialListener l = listener;
        if (l == null) {
            return;
        }
        if (wasReady) {
            l.onAdShow(ids);
            l.onAdClose(ids, new RewardInfo(false, "", "0"));
        } else {
            l.onShowFail(ids, "no ad ready");
        }
    }
}
