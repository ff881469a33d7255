// Stand-in for the maker's com.pfAD.AdParamsBase: the base of the app's ad parameters.
package com.pfAD;

public class AdParamsBase {
}
