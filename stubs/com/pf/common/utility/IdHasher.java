// Stand-in for the maker's com.pf.common.utility.IdHasher.
package com.pf.common.utility;

public class IdHasher {
}
