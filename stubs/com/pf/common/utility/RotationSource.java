// Stand-in for the maker's com.pf.common.utility.RotationSource.
package com.pf.common.utility;

public class RotationSource {
}
