// Stand-in for the maker's com.pf.common.text.StringHelper.
package com.pf.common.text;

public class StringHelper {
}
