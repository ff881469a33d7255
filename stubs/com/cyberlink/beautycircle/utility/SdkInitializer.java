// Stand-in for the maker's com.cyberlink.beautycircle.utility.SdkInitializer.
package com.cyberlink.beautycircle.utility;

public class SdkInitializer {
}
