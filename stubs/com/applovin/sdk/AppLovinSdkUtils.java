/*
 * Stand-in for the AppLovin MAX SDK (see AppLovinSdk): a size in dp.
 */
package com.applovin.sdk;

public class AppLovinSdkUtils {

    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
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
}
