/* Stand-in for the Unity Ads SDK's IUnityAdsInitializationListener: only the members this project calls; not the vendor's code. */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
