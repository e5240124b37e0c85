/* Stand-in for the Mintegral SDK's MBridgeSDK: only the members this project calls; not the vendor's code. */
package com.mbridge.msdk;

import android.content.Context;
import android.util.Log;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Init succeeds whenever appId and appKey are non-empty and calls the listener at once without
 * contacting any server, unlike Mintegral's SDK, which initializes over the network.
 */
public class MBridgeSDK {
    private static final String TAG = "MintegralStub";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_KEY = "appKey";

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> map, Context context, SDKInitStatusListener listener) {
        String appId = map == null ? null : map.get(KEY_APP_ID);
        String appKey = map == null ? null : map.get(KEY_APP_KEY);
        boolean ok = appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        if (ok) {
            initialized = true;
            Log.d(TAG, "init: initialized");
        }
        if (listener == null) {
            return;
        }
        if (ok) {
            listener.onInitSuccess();
        } else {
            listener.onInitFail("appId and appKey must be non-empty");
        }
    }
}
