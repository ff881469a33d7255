// Stand-in for the maker's com.pf.common.utility.PromisedTask.
package com.pf.common.utility;

public class PromisedTask {
}
