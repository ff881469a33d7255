// Stand-in for the maker's com.pf.common.utility.AsyncListLoader.
package com.pf.common.utility;

public class AsyncListLoader {
}
