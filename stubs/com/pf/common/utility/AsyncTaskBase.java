// Stand-in for the maker's com.pf.common.utility.AsyncTaskBase.
package com.pf.common.utility;

public class AsyncTaskBase {
}
