// Stand-in for the maker's com.cyberlink.clgpuimage.IBeautyFilter2: the beauty filter's effect modes.
package com.cyberlink.clgpuimage;

public interface IBeautyFilter2 {
    enum EffectMode {
        NORMAL
    }
}
