// Stand-in for the maker's com.pf.common.utility.BackPressStack.
package com.pf.common.utility;

public class BackPressStack {
}
