/*
 * An app open ad, loaded with an activity and a key and later shown over an activity.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd {
    void show(Activity activity);

    void loadAd(Activity activity, String key);

    boolean isLoaded();
}
