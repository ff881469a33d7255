// Stand-in for com.cyberlink.clgpuimage.IBeautyFilter2 (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class IBeautyFilter2 {}
