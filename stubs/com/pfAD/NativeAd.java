// Stand-in for the maker's com.pfAD.NativeAd.
package com.pfAD;

public class NativeAd {
}
