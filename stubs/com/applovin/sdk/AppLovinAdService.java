/* Stand-in for the AppLovin SDK's AppLovinAdService: only the members this project calls; not the vendor's code. */
package com.applovin.sdk;

public class AppLovinAdService {
    private static final int NO_FILL_ERROR_CODE = -1;

    private final AppLovinSdk sdk;

    AppLovinAdService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        boolean fills = sdk.isInitialized() && zoneId != null && !zoneId.isEmpty();
        if (listener == null) {
            return;
        }
        if (fills) {
            listener.adReceived(new AppLovinAd(zoneId));
        } else {
            listener.failedToReceiveAd(NO_FILL_ERROR_CODE);
        }
    }
}
