/* Stand-in for the AppLovin SDK's AppLovinAdLoadListener: only the members this project calls; not the vendor's code. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
