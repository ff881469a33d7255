// Stand-in for com.pf.cameraview.BaseCamera (the maker's camera view library).
package com.pf.cameraview;

public class BaseCamera {}
