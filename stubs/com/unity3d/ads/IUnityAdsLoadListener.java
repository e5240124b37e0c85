/* Stand-in for the Unity Ads SDK's IUnityAdsLoadListener: only the members this project calls; not the vendor's code. */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
