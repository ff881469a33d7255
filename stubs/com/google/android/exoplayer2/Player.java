// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.Player (not served): the playback state that callers
// compare with.
package com.google.android.exoplayer2;

public interface Player {
    /** The player has finished playing the media. */
    int STATE_ENDED = 4;
}
