// Stand-in for the maker's com.pf.common.guava.AsyncHelper.
package com.pf.common.guava;

public class AsyncHelper {
}
