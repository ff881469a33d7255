// Stand-in for com.pf.makeupcam.camera.FocusAreaController (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class FocusAreaController {}
