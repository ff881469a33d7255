// Stand-in for the maker's com.cyberlink.clrtc.StreamingController.
package com.cyberlink.clrtc;

public class StreamingController {
}
