// Stand-in for the maker's com.pf.common.utility.ActivityClickWrapper.
package com.pf.common.utility;

public class ActivityClickWrapper {
}
