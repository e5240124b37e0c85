/* Stand-in for the AppLovin SDK's AppLovinAd: only the members this project calls; not the vendor's code. */
package com.applovin.sdk;

public class AppLovinAd {
    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    @Override
    public String toString() {
        return "AppLovinAd{zoneId=" + zoneId + "}";
    }
}
