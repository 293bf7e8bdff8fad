/*
 * An immutable width and height in dp; full-screen and native formats carry 0 by 0.
 */
package com.velvatra.banner.api;

/**
 * A width and height in dp.
 */
public class MCBannerSize {

    public final int width;
    public final int height;

    public MCBannerSize(int width, int height) {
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
