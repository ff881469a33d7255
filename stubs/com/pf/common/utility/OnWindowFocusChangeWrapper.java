// Stand-in for the maker's com.pf.common.utility.OnWindowFocusChangeWrapper.
package com.pf.common.utility;

public class OnWindowFocusChangeWrapper {
}
