/* Stand-in for the Google Mobile Ads SDK's AdSize: only the members this project calls; not the vendor's code. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Own rule: height is 50/320 of the width, kept between 50 and 90 dp.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int height = widthDp * 50 / 320;
        if (height < 50) {
            height = 50;
        } else if (height > 90) {
            height = 90;
        }
        return new AdSize(widthDp, height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
