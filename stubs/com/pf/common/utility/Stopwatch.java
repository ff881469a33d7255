// Stand-in for the maker's com.pf.common.utility.Stopwatch.
package com.pf.common.utility;

public class Stopwatch {
}
