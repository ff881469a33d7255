// Stand-in for the maker's com.pfAD.AdEnvironment.
package com.pfAD;

public class AdEnvironment {
}
