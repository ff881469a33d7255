// Stand-in for the maker's com.pf.common.utility.NetTask.
package com.pf.common.utility;

public class NetTask {
}
