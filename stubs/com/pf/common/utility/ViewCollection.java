// Stand-in for the maker's com.pf.common.utility.ViewCollection.
package com.pf.common.utility;

public class ViewCollection {
}
