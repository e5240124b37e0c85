/* Stand-in for the Unity Ads SDK's UnityAdsShowOptions: only the members this project calls; not the vendor's code. */
package com.unity3d.ads;

public class UnityAdsShowOptions {
    public UnityAdsShowOptions() {
    }
}
