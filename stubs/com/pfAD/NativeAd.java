// Stand-in for the maker's com.pfAD.NativeAd: a native ad. No ad network can be had here, so none
// is ever loaded or shown.
package com.pfAD;

public class NativeAd {

    public boolean isLoaded() {
        return false;
    }

    public boolean hasContent() {
        return false;
    }
}
