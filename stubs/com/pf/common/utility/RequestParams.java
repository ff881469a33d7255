// Stand-in for the maker's com.pf.common.utility.RequestParams.
package com.pf.common.utility;

public class RequestParams {
}
