/*
 * Builds a GradientDrawable from a fill color and a corner radius in pixels through chained
 * setters. Unset values stay 0, which gives a fully transparent fill and square corners.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view.view.helper.util;

import android.graphics.drawable.GradientDrawable;

public class Background {
    private int mColor;
    private int mRadius;

    public static Background build() {
        return new Background();
    }

    public Background color(int color) {
        mColor = color;
        return this;
    }

    public Background radius(int radius) {
        mRadius = radius;
        return this;
    }

    public GradientDrawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(mColor);
        drawable.setCornerRadius(mRadius);
        return drawable;
    }
}
