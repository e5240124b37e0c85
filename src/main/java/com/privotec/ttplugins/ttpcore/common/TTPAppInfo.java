package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/**
 * The host's Activity and what follows from it.
 */
public class TTPAppInfo {
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /** The package name. */
    public String getAppId() {
        return mActivity.getPackageName();
    }

    /** The path of the app's cache folder. */
    public String getCacheDir() {
        return mActivity.getCacheDir().getAbsolutePath();
    }
}
