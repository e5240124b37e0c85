package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

/**
 * Crumbs for crash reports, written to the log.
 */
public class TTPBreadCrumbs {
    private static final String TAG = "TTPBreadCrumbs";

    public static void writeBreadCrumb(String crumb) {
        Log.i(TAG, crumb);
    }
}
