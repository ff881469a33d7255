// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.LiveRoomEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class LiveRoomEvent {
}
