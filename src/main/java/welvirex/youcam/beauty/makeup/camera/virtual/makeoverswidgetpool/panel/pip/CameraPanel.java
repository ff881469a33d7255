package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.pip;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pf.cameraview.TextureViewCamera;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The picture-in-picture camera panel over a page: a small view holding the camera preview that
 * the user drags about. Whether it is open is kept with the screen's saved state.
 */
public class CameraPanel extends FrameLayout {
    boolean open;

    public CameraPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view that moves when the panel is dragged. */
    public View getDraggedView() {
        return findViewById(R.id.pip_camera_dragged_view);
    }

    TextureViewCamera getCamera() {
        return findViewById(R.id.pip_camera_preview);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("view", super.onSaveInstanceState());
        state.putBoolean("open", open);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("view"));
        open = bundle.getBoolean("open");
    }
}
