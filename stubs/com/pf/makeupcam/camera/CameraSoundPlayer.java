// Stand-in for com.pf.makeupcam.camera.CameraSoundPlayer (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class CameraSoundPlayer {}
