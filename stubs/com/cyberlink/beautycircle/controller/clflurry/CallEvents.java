// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.CallEvents.
package com.cyberlink.beautycircle.controller.clflurry;

public class CallEvents {
}
