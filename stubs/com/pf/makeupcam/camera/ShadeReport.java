// Stand-in for com.pf.makeupcam.camera.ShadeReport (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class ShadeReport {}
