/*
 * An immutable banner width and height in dp. getHeightInPixels scales by display density and
 * rounds, so 50 dp at density 2.0 gives 100 px and 90 dp at 1.5 gives 135 px.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.content.Context;

/**
 * A banner size in dp.
 */
public class TTPAdSize {
    private final int width;
    private final int height;

    public TTPAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
