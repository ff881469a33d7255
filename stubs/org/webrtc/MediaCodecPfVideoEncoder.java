// Stand-in for the maker's org.webrtc.MediaCodecPfVideoEncoder.
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
