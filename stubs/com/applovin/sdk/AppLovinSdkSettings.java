/* Stand-in for the AppLovin SDK's AppLovinSdkSettings: only the members this project calls; not the vendor's code. */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }
}
