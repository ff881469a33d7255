/*
 * OK-button handler for the no-face alert: clicking it dismisses the skin care detail dialog held
 * by the task behind the given ErrorRunnable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ErrorRunnable errorRunnable;

    DismissListener(ErrorRunnable errorRunnable) {
        this.errorRunnable = errorRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.errorRunnable.task.dialog.dismiss();
    }
}
