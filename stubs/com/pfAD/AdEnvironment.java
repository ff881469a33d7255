// Stand-in for the maker's ad library settings, com.pfAD.AdEnvironment: flags the app fills before
// ads load. No ad network can be had here and no ad is ever shown.
package com.pfAD;

public class AdEnvironment {
    protected static boolean isThirdPartyPackage;
    protected static boolean isDebugMode;
}
