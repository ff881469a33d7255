// Stand-in for com.cyberlink.youcammakeup.jniproxy.MakeupParams (the native makeup engine's Java face).
package com.cyberlink.youcammakeup.jniproxy;

public class MakeupParams {
    public MakeupParams() {
    }

    /** A copy of the engine's parameters (the stand-in holds none). */
    public MakeupParams(MakeupParams other) {
    }
}
