// Stand-in for the maker's com.pf.common.callback.ResultCallback2.
package com.pf.common.callback;

public class ResultCallback2 {
}
