// Stand-in for com.cyberlink.clgpuimage.CLMakeupLiveFaceReshapeFilter (the maker's GPU image filter library).
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFaceReshapeFilter {}
