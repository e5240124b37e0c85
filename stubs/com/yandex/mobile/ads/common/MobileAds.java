/* Stand-in for the Yandex Mobile Ads SDK's MobileAds: only the members this project calls; not the vendor's code. */
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        initialized = true;
        if (listener != null) {
            listener.onInitializationCompleted();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
