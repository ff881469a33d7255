// Stand-in for the maker's org.webrtc.MediaCodecPfVideoEncoder, the video-call encoder. Video calls
// are not rebuilt here; the type is only handed between the app's streaming classes.
package org.webrtc;

public class MediaCodecPfVideoEncoder {
}
