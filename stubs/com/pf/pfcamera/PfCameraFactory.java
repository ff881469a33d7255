// Stand-in for com.pf.pfcamera.PfCameraFactory (the maker's camera library).
package com.pf.pfcamera;

public class PfCameraFactory {}
