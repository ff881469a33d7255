// Stand-in for the maker's com.pf.makeupcam.camera.CameraSoundPlayer: plays the camera's shutter
// and focus sounds (MediaActionSound: 1 focus complete, 2 shutter click... as its constants).
package com.pf.makeupcam.camera;

import android.content.Context;
import android.media.MediaActionSound;

public class CameraSoundPlayer {
    private final MediaActionSound sound = new MediaActionSound();

    public CameraSoundPlayer(Context context) {
    }

    public void play(int soundName) {
        sound.play(soundName);
    }

    public void release() {
        sound.release();
    }
}
