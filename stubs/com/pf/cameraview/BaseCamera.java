// Stand-in for the maker's com.pf.cameraview.BaseCamera: a camera preview view. The camera device
// is not driven: start and stop report to the listener, and a picture hands the callback what the
// device sees: the picture file (JPEG, PNG) that the system property camera.picture names, which a run
// or a test sets (an empty frame without one).
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.utils.CameraUtils;
import com.pf.cameraview.utils.CaptureCallback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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
            byte[] picture = new byte[0];
            String seen = System.getProperty("camera.picture");
            try {
                picture = seen == null ? picture : Files.readAllBytes(Paths.get(seen));
            } catch (IOException e) {
                // the device sees nothing it can take: an empty frame
            }
            callback.onShutter();
            callback.onRawPicture(picture);
            callback.onPictureTaken(picture);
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
