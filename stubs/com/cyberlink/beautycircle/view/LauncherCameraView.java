// Stand-in for the maker's com.cyberlink.beautycircle.view.LauncherCameraView.
package com.cyberlink.beautycircle.view;

public class LauncherCameraView {
}
