/* Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog: only the members this project calls; not the vendor's code. */
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdVideoPlaybackListener videoPlaybackListener;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk, Context context) {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.clickListener = listener;
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        this.videoPlaybackListener = listener;
    }

    /**
     * Renders nothing and never clicks: fires displayed, full playback and hidden at once, unlike
     * the real SDK's full-screen ad.
     */
    public void showAndRender(AppLovinAd ad) {
        AppLovinAdDisplayListener display = displayListener;
        AppLovinAdVideoPlaybackListener video = videoPlaybackListener;
        if (display != null) {
            display.adDisplayed(ad);
        }
        if (video != null) {
            video.videoPlaybackBegan(ad);
            video.videoPlaybackEnded(ad, 100.0, true);
        }
        if (display != null) {
            display.adHidden(ad);
        }
    }
}
