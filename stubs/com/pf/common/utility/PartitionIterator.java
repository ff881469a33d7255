// Stand-in for the maker's com.pf.common.utility.PartitionIterator.
package com.pf.common.utility;

public class PartitionIterator {
}
