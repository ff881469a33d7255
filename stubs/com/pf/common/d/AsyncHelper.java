// Stand-in for the maker's com.pf.common.d.AsyncHelper.
package com.pf.common.d;

public class AsyncHelper {
}
