package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.hardware.Camera;
import android.os.Bundle;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** Test settings' page of every camera's facing and orientation. */
public class ShowAllCameraInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.all_camera_info_title);
        final StringBuilder text = new StringBuilder();
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            text.append("Camera ").append(id)
                    .append(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? ": front" : ": back")
                    .append(", orientation ").append(info.orientation).append('\n');
        }
        final TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
