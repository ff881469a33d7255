// Stand-in for the maker's com.pf.common.utility.NetworkHistoryEntry.
package com.pf.common.utility;

public class NetworkHistoryEntry {
}
