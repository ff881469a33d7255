// Stand-in for the maker's com.pf.common.utility.References.
package com.pf.common.utility;

public class References {
}
