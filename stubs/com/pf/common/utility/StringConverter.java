// Stand-in for the maker's com.pf.common.utility.StringConverter.
package com.pf.common.utility;

public class StringConverter {
}
