// Stand-in for the maker's com.pf.common.debug.Profiler.
package com.pf.common.debug;

public class Profiler {
}
