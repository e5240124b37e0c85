package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * The host's service that knows which promoted apps are installed on the device.
 */
public interface Elephant {
    void addListener(Listener listener);

    boolean isLocalApp(String bundleId);

    interface Listener {
        void onInstalledAppsUpdated();
    }
}
