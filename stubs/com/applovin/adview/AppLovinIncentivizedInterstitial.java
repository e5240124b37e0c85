/* Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial: only the members this project calls; not the vendor's code. */
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
    private static final int NO_FILL_ERROR_CODE = -1;

    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    /**
     * Answers synchronously, filling any non-empty zone once initialized; the real SDK loads over
     * the network and calls back later.
     */
    public void preload(AppLovinAdLoadListener listener) {
        AppLovinAd ad = null;
        if (sdk != null && sdk.isInitialized() && zoneId != null && !zoneId.isEmpty()) {
            ad = new AppLovinAd(zoneId);
            loadedAd = ad;
        }
        if (listener == null) {
            return;
        }
        if (ad != null) {
            listener.adReceived(ad);
        } else {
            listener.failedToReceiveAd(NO_FILL_ERROR_CODE);
        }
    }

    /**
     * Shows nothing: fires displayed, full playback, a fixed reward and hidden at once; the real
     * SDK plays a full-screen ad.
     */
    public void show(Context context,
                     AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener videoPlaybackListener,
                     AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        AppLovinAd ad = loadedAd;
        if (ad == null) {
            return;
        }
        loadedAd = null;
        if (displayListener != null) {
            displayListener.adDisplayed(ad);
        }
        if (videoPlaybackListener != null) {
            videoPlaybackListener.videoPlaybackBegan(ad);
            videoPlaybackListener.videoPlaybackEnded(ad, 100.0, true);
        }
        if (rewardListener != null) {
            Map<String, String> response = new HashMap<String, String>();
            response.put("amount", "1");
            response.put("currency", "reward");
            rewardListener.userRewardVerified(ad, response);
        }
        if (displayListener != null) {
            displayListener.adHidden(ad);
        }
    }
}
