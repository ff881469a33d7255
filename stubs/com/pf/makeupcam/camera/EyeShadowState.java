// Stand-in for com.pf.makeupcam.camera.EyeShadowState (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class EyeShadowState {}
