package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.content.Context;
import android.view.WindowManager;

import com.pf.common.AppContext;

/** The rotation of the default display (a {@code Surface.ROTATION_*} code) that list items turn by. */
public final class DisplayRotation {

    private DisplayRotation() {
    }

    public static int getRotation() {
        WindowManager windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }
}
