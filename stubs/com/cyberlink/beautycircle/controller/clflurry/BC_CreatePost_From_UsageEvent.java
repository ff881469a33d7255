// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BC_CreatePost_From_UsageEvent {
}
