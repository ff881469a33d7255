// Stand-in for the maker's com.cyberlink.clrtc.PFRTCVideoCapturer.
package com.cyberlink.clrtc;

public class PFRTCVideoCapturer {
}
