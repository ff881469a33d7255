// Stand-in for the maker's com.pf.common.utility.NoticeListResponse.
package com.pf.common.utility;

public class NoticeListResponse {
}
