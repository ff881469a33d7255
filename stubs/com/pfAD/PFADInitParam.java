// Stand-in for the maker's com.pfAD.PFADInitParam: the parameters an ad load starts with.
package com.pfAD;

public class PFADInitParam {

    public static PFADInitParam createDefault() {
        return new PFADInitParam();
    }
}
