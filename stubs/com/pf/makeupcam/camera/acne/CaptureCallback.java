// Stand-in for the maker's com.pf.makeupcam.camera.acne.CaptureCallback: told when an acne capture
// is taken and handed its frame.
package com.pf.makeupcam.camera.acne;

public interface CaptureCallback {
    void onImageReady();

    void onCaptured(CaptureFrame frame);
}
