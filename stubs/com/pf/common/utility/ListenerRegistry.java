// Stand-in for the maker's com.pf.common.utility.ListenerRegistry.
package com.pf.common.utility;

public class ListenerRegistry {
}
