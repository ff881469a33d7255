// Stand-in for the maker's com.pf.common.utility.BackgroundTask.
package com.pf.common.utility;

public class BackgroundTask {
}
