// Stand-in for the maker's com.pfAD.PFADInitParam.
package com.pfAD;

public class PFADInitParam {
}
