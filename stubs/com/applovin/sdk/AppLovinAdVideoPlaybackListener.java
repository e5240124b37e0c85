/* Stand-in for the AppLovin SDK's AppLovinAdVideoPlaybackListener: only the members this project calls; not the vendor's code. */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);

    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
