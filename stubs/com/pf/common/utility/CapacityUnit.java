// Stand-in for the maker's com.pf.common.utility.CapacityUnit.
package com.pf.common.utility;

public class CapacityUnit {
}
