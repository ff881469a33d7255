// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.CommonJNI: runtime facts of
// the native side, here those of the running VM.
package com.cyberlink.youcammakeup.jniproxy;

public final class CommonJNI {

    private CommonJNI() {
    }

    public static int RuntimeHelper_GetNativePointerSizeInBits() {
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64") ? 64 : 32;
    }
}
