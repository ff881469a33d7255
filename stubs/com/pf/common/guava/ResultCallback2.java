// Stand-in for the maker's com.pf.common.guava.ResultCallback2.
package com.pf.common.guava;

public class ResultCallback2 {
}
