// Stand-in for the maker's com.pfAD.NativeAdData.
package com.pfAD;

public class NativeAdData {
}
