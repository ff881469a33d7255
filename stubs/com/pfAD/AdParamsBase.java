// Stand-in for the maker's com.pfAD.AdParamsBase.
package com.pfAD;

public class AdParamsBase {
}
