/*
 * Stand-in for Google Mobile Ads' AdSize (an ad service, not served): a width and height in dp;
 * FULL_WIDTH (-1) means the width of the screen.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;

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
}
