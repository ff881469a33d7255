// Stand-in for the maker's com.pf.makeupcam.utility.AspectRatio: the camera preview aspect ratios.
package com.pf.makeupcam.utility;

public enum AspectRatio {
    RATIO_4_TO_3(4, 3), RATIO_16_TO_9(16, 9);

    private final int longSide;
    private final int shortSide;

    AspectRatio(int longSide, int shortSide) {
        this.longSide = longSide;
        this.shortSide = shortSide;
    }

    /** Whether a width by height size, in either orientation, has this ratio (to the nearest pixel). */
    public boolean matches(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        int longer = Math.max(width, height);
        int shorter = Math.min(width, height);
        return Math.abs(longer * shortSide - shorter * longSide) < longSide;
    }
}
