// Stand-in for com.pf.cameraview.utils.CameraUtils (the maker's camera view library).
package com.pf.cameraview.utils;

public class CameraUtils {}
