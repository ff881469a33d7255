// Stand-in for the maker's com.pf.cameraview.BaseCamera: a camera preview view. The camera device
// is not driven: start and stop report to the listener, and a picture hands the callback an empty
// frame.
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.utils.CameraUtils;
import com.pf.cameraview.utils.CaptureCallback;

public class BaseCamera extends FrameLayout {

    public interface LiveViewEventsListener {
        void onStarted(BaseCamera camera);

        void onStopped(BaseCamera camera);

        /** The camera could not start or failed while running. */
        void onError(Throwable throwable);
    }

    /** Takes pictures with the started camera. */
    public class Controller {
        public void takePicture(CaptureCallback callback) {
            callback.onShutter();
            callback.onRawPicture(new byte[0]);
            callback.onPictureTaken(new byte[0]);
        }
    }

    private final Controller controller = new Controller();
    LiveViewEventsListener listener;
    private boolean started;

    public BaseCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Controller getController() {
        return started ? controller : null;
    }

    public boolean isStarted() {
        return started;
    }

    public void start(CameraUtils.CameraConfig config) {
        started = true;
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    public void stop() {
        started = false;
        if (listener != null) {
            listener.onStopped(this);
        }
    }
}
