// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.PupilData: the pupil size
// the engine found, under its own member names: a(value) sets it, b() reads it.
package com.cyberlink.youcammakeup.jniproxy;

public class PupilData {
    private float radius;

    public PupilData() {
    }

    public PupilData(PupilData other) {
        this.radius = other.radius;
    }

    public void a(float radius) {
        this.radius = radius;
    }

    public float b() {
        return radius;
    }
}
