// Stand-in for the maker's com.pf.common.utility.SensorHelper.
package com.pf.common.utility;

public class SensorHelper {
}
