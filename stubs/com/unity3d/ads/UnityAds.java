/* Stand-in for the Unity Ads SDK's UnityAds: only the members this project calls; not the vendor's code. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import java.util.HashSet;
import java.util.Set;

/**
 * Initialize, load and show call listeners at once without network: load succeeds for any
 * non-empty placement after init, and show plays nothing, reporting COMPLETED only if that
 * placement was loaded since its last show; Unity Ads works asynchronously and shows ads.
 */
public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT, NO_FILL }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static boolean initialized;
    private static final Set<String> loadedPlacements = new HashSet<String>();

    private UnityAds() {
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        boolean ok = gameId != null && !gameId.isEmpty();
        if (ok) {
            initialized = true;
        }
        if (listener == null) {
            return;
        }
        if (ok) {
            listener.onInitializationComplete();
        } else {
            listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "gameId must be non-empty");
        }
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        UnityAdsLoadError error = null;
        String message = null;
        if (!initialized) {
            error = UnityAdsLoadError.INITIALIZE_FAILED;
            message = "SDK not initialized";
        } else if (placementId == null || placementId.isEmpty()) {
            error = UnityAdsLoadError.INVALID_ARGUMENT;
            message = "placementId must be non-empty";
        } else {
            loadedPlacements.add(placementId);
        }
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.onUnityAdsAdLoaded(placementId);
        } else {
            listener.onUnityAdsFailedToLoad(placementId, error, message);
        }
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options,
                            IUnityAdsShowListener listener) {
        boolean loaded = loadedPlacements.remove(placementId);
        if (listener == null) {
            return;
        }
        if (loaded) {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        } else {
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY,
                    "placement " + placementId + " is not loaded");
        }
    }
}
