/*
 * Callbacks a live camera overlay implements to animate views, load an image, react to camera
 * start and stop, and toggle capture, flash, switch and zoom controls.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.net.Uri;
import android.view.View;

public interface LiveCameraOverlay {
    void animateView(View view, boolean animate);

    void loadImage(Uri uri);

    void onCameraStarted();

    void onCameraStopped();

    void setCaptureEnabled(boolean enabled);

    void setFlashEnabled(boolean enabled);

    void setSwitchEnabled(boolean enabled);

    void setZoomSlider(boolean visible, float value, boolean animate);
}
