// Stand-in for the maker's com.pf.common.utility.VideoScaleTypeUtils.
package com.pf.common.utility;

public class VideoScaleTypeUtils {
}
