// Stand-in for the maker's com.pf.common.check.Checks.
package com.pf.common.check;

public class Checks {
}
