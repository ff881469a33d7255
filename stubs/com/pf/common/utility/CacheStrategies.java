// Stand-in for the maker's com.pf.common.utility.CacheStrategies.
package com.pf.common.utility;

public class CacheStrategies {
}
