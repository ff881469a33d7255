// Stand-in for the maker's com.pf.common.guava.AbstractFutureCallback.
package com.pf.common.guava;

public class AbstractFutureCallback {
}
