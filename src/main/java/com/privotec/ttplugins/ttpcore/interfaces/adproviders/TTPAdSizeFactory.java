/*
 * Picks a banner size: either a fixed generic size chosen from the screen width, or the size an
 * adaptive banner reports for itself.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Pair;

public class TTPAdSizeFactory {
    /**
     * 728x90 where 728 dp fit the screen's width in the given orientation, else 320x50.
     */
    public static TTPAdSize createGenericAdSize(Activity activity, boolean landscape) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Taking the min and max sides makes the result follow the requested orientation, not the
        // current one. On a 411 by 891 dp screen, portrait gives 320x50 and landscape gives
        // 728x90.
        float widthDp = (landscape ? longSide : shortSide) / metrics.density;
        return widthDp >= 728 ? new TTPAdSize(728, 90) : new TTPAdSize(320, 50);
    }

    public static TTPAdSize createAdaptiveBannersAdSize(TTPBannerAd bannerAd) {
        Pair<Integer, Integer> size = bannerAd.getAdaptiveBannerSize();
        return new TTPAdSize(size.first, size.second);
    }
}
