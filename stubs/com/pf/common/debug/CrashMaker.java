// Stand-in for the maker's com.pf.common.debug.CrashMaker.
package com.pf.common.debug;

public class CrashMaker {
}
