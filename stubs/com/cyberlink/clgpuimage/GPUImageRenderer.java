// Stand-in for the maker's com.cyberlink.clgpuimage.GPUImageRenderer: only its frame rate listener.
package com.cyberlink.clgpuimage;

public class GPUImageRenderer {
    public interface FrameRateListener {
        void onFrameRate(float fps);
    }
}
