// Stand-in for the maker's com.pf.makeupcam.utility.AspectRatio: the camera preview aspect ratios.
package com.pf.makeupcam.utility;

public enum AspectRatio {
    RATIO_4_TO_3, RATIO_16_TO_9
}
