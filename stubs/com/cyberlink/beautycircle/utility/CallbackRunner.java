// Stand-in for the maker's com.cyberlink.beautycircle.utility.CallbackRunner.
package com.cyberlink.beautycircle.utility;

public class CallbackRunner {
}
