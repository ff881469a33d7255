// Stand-in for the maker's com.pf.common.utility.UrlDecoder.
package com.pf.common.utility;

public class UrlDecoder {
}
