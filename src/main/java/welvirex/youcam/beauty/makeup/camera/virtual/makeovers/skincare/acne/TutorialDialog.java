/*
 * Shows the acne camera tutorial: two animations loaded from the popup/left and popup/right
 * subfolders of the acne download folder, and a get-started button that closes the dialog.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.AcneCameraCtrl;

import widget.dialogs.BaseDialog;

public class TutorialDialog extends BaseDialog {
    private View getStartButton;
    private ImageView leftAnimation;
    private ImageView rightAnimation;
    /**
     * Both paths are built once, when the class loads, from the folder that getAcneFolder returns
     * at that moment.
     */
    private static final String leftAnimationPath = DownloadFolderHelper.getAcneFolder() + "/popup/left";
    private static final String rightAnimationPath = DownloadFolderHelper.getAcneFolder() + "/popup/right";

    public TutorialDialog(final Activity activity) {
        super(activity, R.layout.dialog_acne_cam_tutorial);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first because it assigns the image views that setAnimation receives;
        // both animations get the same false flag and 250 value.
        initViews();
        AcneCameraCtrl.setAnimation(leftAnimation,leftAnimationPath,false,250);
        AcneCameraCtrl.setAnimation(rightAnimation,rightAnimationPath,false,250);
    }

    private void initViews(){
        getStartButton = findViewById(R.id.acneGetStartBtn);
        getStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismisses without any other action.
                dismiss();
            }
        });

        leftAnimation = findViewById(R.id.leftAnimation);
        rightAnimation = findViewById(R.id.rightAnimation);

    }
}
