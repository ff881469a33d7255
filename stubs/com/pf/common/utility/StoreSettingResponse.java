// Stand-in for the maker's com.pf.common.utility.StoreSettingResponse.
package com.pf.common.utility;

public class StoreSettingResponse {
}
