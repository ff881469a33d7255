// Stand-in for com.pf.makeupcam.camera.CaptureOptions (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class CaptureOptions {}
