// Stand-in for com.pf.makeupcam.camera.ShadeAnalysisData (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class ShadeAnalysisData {}
