// Stand-in for the maker's com.pf.common.d.ResultCallback2.
package com.pf.common.d;

public class ResultCallback2 {
}
