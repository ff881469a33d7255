// Stand-in for the maker's com.pf.cameraview.utils.CaptureCallback: told of a picture being taken.
package com.pf.cameraview.utils;

public interface CaptureCallback {
    void onShutter();

    void onRawPicture(byte[] bytes);

    void onPictureTaken(byte[] data);
}
