/*
 * Opens the page resolved from the launching intent through CameraRedirectPageUnit and finishes
 * once that page is dismissed. When the intent comes from the camera, a live effect is applied
 * before opening; otherwise the page opens directly. Dismissal also restores the default
 * beautifier look.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pf.makeupcam.camera.CameraController;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.CameraRedirectPageUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public class LandscapeCollageShareActivity extends BaseFragmentActivity implements Marker {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied only when the consultation item is in landscape mode.
        if(ConsultationModeUnit.getConsultationItem().isLandscapeMode()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Clears any pending global action before opening the page.
        Globals.getInstance().setPendingAction((String)null);
        CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.resolvePage(this.getIntent());
        // Restores the default look before finishing, so the next screen does not keep the
        // consultation look.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BeautifierManager.getInstance().setLook(BeautifierHolder.DefaultLookHolder.getDefault());
                LandscapeCollageShareActivity.this.finish();
            }
        };
        // Camera launches go through applyLiveEffectThenOpen on the camera task executor; both
        // branches share the same dismiss listener.
        if(CameraCtrl.isFromCamera(this.getIntent())) {
            CameraRedirectPageUnit.applyLiveEffectThenOpen(page, this, CameraController.TASK_EXECUTOR, false, dismissListener);
        } else {
            CameraRedirectPageUnit.openPage(page, this, dismissListener);
        }

    }
}
