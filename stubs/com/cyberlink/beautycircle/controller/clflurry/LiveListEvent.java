// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.LiveListEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class LiveListEvent {
}
