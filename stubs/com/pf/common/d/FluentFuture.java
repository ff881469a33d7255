// Stand-in for the maker's com.pf.common.d.FluentFuture.
package com.pf.common.d;

public class FluentFuture {
}
