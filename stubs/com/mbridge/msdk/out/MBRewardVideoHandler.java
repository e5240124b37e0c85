/* Stand-in for the Mintegral SDK's MBRewardVideoHandler: only the members this project calls; not the vendor's code. */
package com.mbridge.msdk.out;

import android.content.Context;
import com.mbridge.msdk.MBridgeSDK;

/**
 * load fetches nothing and reports success at once, and show plays nothing, just firing show,
 * complete, then a rewarded close; Mintegral's handler downloads and plays a real video.
 */
public class MBRewardVideoHandler {
    private final String unitId;
    private final String placementId;
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean ready;

    public MBRewardVideoHandler(Context context, String unitId, String placementId) {
        this.unitId = unitId;
        this.placementId = placementId;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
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
        RewardVideoListener l = listener;
        if (l == null) {
            return;
        }
        if (failure == null) {
            l.onLoadSuccess(ids);
            l.onVideoLoadSuccess(ids);
        } else {
            l.onVideoLoadFail(ids, failure);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        boolean wasReady = ready;
        ready = false;
        RewardVideoListener l = listener;
        if (l == null) {
            return;
        }
        if (wasReady) {
            l.onAdShow(ids);
            l.onVideoComplete(ids);
            l.onAdClose(ids, new RewardInfo(true, "reward", "1"));
        } else {
            l.onShowFail(ids, "no ad ready");
        }
    }
}
