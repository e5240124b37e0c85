/* Stand-in for the IronSource SDK's IronSource: only the members this project calls; not the vendor's code. */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import java.util.HashSet;
import java.util.Set;

public final class IronSource {
    private static final String TAG = "IronSourceStub";
    private static final int LOAD_FAILED_CODE = 1;
    private static final int SHOW_FAILED_CODE = 2;

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private static boolean initialized;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static final Set<String> readyInterstitials = new HashSet<String>();
    private static final Set<String> availableRewardedVideos = new HashSet<String>();

    private IronSource() {
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Only checks that the app key is non-empty and completes at once, while the real SDK
     * initializes over the network.
     */
    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... units) {
        if (appKey != null && !appKey.isEmpty()) {
            initialized = true;
            Log.d(TAG, "initISDemandOnly: initialized");
        } else {
            Log.d(TAG, "initISDemandOnly: empty app key, not initialized");
        }
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    private static String loadFailureMessage(String id) {
        if (!initialized) {
            return "SDK not initialized";
        }
        if (id == null || id.isEmpty()) {
            return "Empty instance id";
        }
        return null;
    }

    /**
     * Loads answer synchronously and succeed for any non-empty id once initialized; the real SDK
     * fetches ads and calls back later.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String placementId) {
        String failure = loadFailureMessage(placementId);
        if (failure == null) {
            readyInterstitials.add(placementId);
        }
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        if (listener == null) {
            return;
        }
        if (failure == null) {
            listener.onInterstitialAdReady(placementId);
        } else {
            listener.onInterstitialAdLoadFailed(placementId, new IronSourceError(LOAD_FAILED_CODE, failure));
        }
    }

    public static boolean isISDemandOnlyInterstitialReady(String placementId) {
        return readyInterstitials.contains(placementId);
    }

    /**
     * Shows nothing: a ready id is used up and fires opened then closed at once; the real SDK
     * shows a full-screen ad.
     */
    public static void showISDemandOnlyInterstitial(String placementId) {
        boolean ready = readyInterstitials.remove(placementId);
        ISDemandOnlyInterstitialListener listener = interstitialListener;
        if (listener == null) {
            return;
        }
        if (ready) {
            listener.onInterstitialAdOpened(placementId);
            listener.onInterstitialAdClosed(placementId);
        } else {
            listener.onInterstitialAdShowFailed(placementId,
                    new IronSourceError(SHOW_FAILED_CODE, "No interstitial ready for " + placementId));
        }
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String placementId) {
        String failure = loadFailureMessage(placementId);
        if (failure == null) {
            availableRewardedVideos.add(placementId);
        }
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        if (failure == null) {
            listener.onRewardedVideoAdLoadSuccess(placementId);
        } else {
            listener.onRewardedVideoAdLoadFailed(placementId, new IronSourceError(LOAD_FAILED_CODE, failure));
        }
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String placementId) {
        return availableRewardedVideos.contains(placementId);
    }

    /**
     * Likewise fires opened, rewarded and closed at once, with no video played.
     */
    public static void showISDemandOnlyRewardedVideo(String placementId) {
        boolean available = availableRewardedVideos.remove(placementId);
        ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        if (available) {
            listener.onRewardedVideoAdOpened(placementId);
            listener.onRewardedVideoAdRewarded(placementId);
            listener.onRewardedVideoAdClosed(placementId);
        } else {
            listener.onRewardedVideoAdShowFailed(placementId,
                    new IronSourceError(SHOW_FAILED_CODE, "No rewarded video available for " + placementId));
        }
    }
}
