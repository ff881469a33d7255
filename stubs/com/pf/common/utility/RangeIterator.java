// Stand-in for the maker's com.pf.common.utility.RangeIterator.
package com.pf.common.utility;

public class RangeIterator {
}
