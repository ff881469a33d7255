// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.LastPageTracker.
package com.cyberlink.beautycircle.controller.clflurry;

public class LastPageTracker {
}
