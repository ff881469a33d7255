// Stand-in for the maker's com.pf.common.utility.UrlParams.
package com.pf.common.utility;

public class UrlParams {
}
