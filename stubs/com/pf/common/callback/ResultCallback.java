// Stand-in for the maker's com.pf.common.callback.ResultCallback.
package com.pf.common.callback;

public class ResultCallback {
}
