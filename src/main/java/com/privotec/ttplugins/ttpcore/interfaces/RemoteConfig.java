/*
 * Tells whether remote configuration is on and hands the fetched configuration, as one JSON
 * object, to the registered listeners.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

/**
 * The host's remote configuration service.
 */
public interface RemoteConfig {
    boolean isEnabled();

    void addListener(Listener listener);

    interface Listener {
        void onRemoteConfigReady(JSONObject remoteConfig);
    }
}
