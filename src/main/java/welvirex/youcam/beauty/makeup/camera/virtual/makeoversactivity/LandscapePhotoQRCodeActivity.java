/*
 * Adds consultation landscape behaviour to PhotoQRCodeActivity: it forces landscape orientation
 * when the consultation item asks for it, and wires the collage close button to the consultation
 * deep link before hiding that button.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public class LandscapePhotoQRCodeActivity extends PhotoQRCodeActivity implements Marker {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces landscape, only in consultation landscape mode.
        if(ConsultationModeUnit.getConsultationItem().isLandscapeMode()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The layout may lack this view, so it is looked up and null-checked.
        View closeBtn = this.findViewById(R.id.collageCloseButton);
        if(closeBtn != null) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button opens the consultation deep link.
                    ConsultationModeUnit.openDeeplink(LandscapePhotoQRCodeActivity.this);
                }
            });
            // Hidden right after wiring, so the click handler acts only if the button is shown
            // again.
            closeBtn.setVisibility(View.GONE);
        }

    }
}
