package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.makeupcam.camera.GPUImageCameraView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.MakeoverScreen;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SessionProvider;

/** The shop camera: the makeup camera a web shop opens to try its skus (ShopCameraActivity). */
public class ShopCameraCtrl extends CameraCtrl {
    public ShopCameraCtrl(FragmentActivity activity, MakeoverScreen screen, SessionProvider accountHold,
            View rootView, GPUImageCameraView cameraView, Listener listener) {
        super(activity, screen, accountHold, rootView, cameraView, listener);
    }
}
