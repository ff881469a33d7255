// Stand-in for com.pf.cameraview.utils.CaptureCallback (the maker's camera view library).
package com.pf.cameraview.utils;

public class CaptureCallback {}
