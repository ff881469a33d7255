// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement: where an
// accessory's image sits on the photo; its scale under the engine's own member names as the app
// calls them: a(scale) sets it, b() reads it.
package com.cyberlink.youcammakeup.jniproxy;

public class AccessoryPlacement {
    private float scale = 1.0f;

    public void a(float scale) {
        this.scale = scale;
    }

    public float b() {
        return scale;
    }
}
