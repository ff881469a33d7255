// Stand-in for the maker's com.pf.common.utility.RotationSource: gives the rotation (degrees) to show items at.
package com.pf.common.utility;

public interface RotationSource {
    float rotation();
}
