// Stand-in for com.pf.cameraview.TextureViewCamera (the maker's camera view library).
package com.pf.cameraview;

public class TextureViewCamera {}
