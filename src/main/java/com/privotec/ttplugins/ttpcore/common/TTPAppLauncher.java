package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a promoted app's link, or its store page.
 */
public class TTPAppLauncher {
    public void OpenAppImpl(String store, String bundleId, String link, Activity activity) {
        String url = link != null ? link : "market://details?id=" + bundleId;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
