// Stand-in for the maker's GPU image library enum com.cyberlink.clgpuimage.Rotation.
package com.cyberlink.clgpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
