/* Stand-in for the Yandex Mobile Ads SDK's InitializationListener: only the members this project calls; not the vendor's code. */
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
