// Stand-in for the maker's com.pf.common.base.Preconditions.
package com.pf.common.base;

public class Preconditions {
}
