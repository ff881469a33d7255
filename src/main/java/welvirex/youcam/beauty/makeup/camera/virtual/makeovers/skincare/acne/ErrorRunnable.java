/*
 * Runs on the UI thread after image generation fails and picks the reaction by error code: a face
 * failure closes the busy indicator and offers an alert that closes the dialog, while any other
 * code falls back to the stored scores.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import com.pf.common.utility.ToastUtils;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.AlertDialog;

class ErrorRunnable implements Runnable {
    final GenerateImageTask task;
    final int errorCode;

    ErrorRunnable(GenerateImageTask task, int errorCode) {
        this.task = task;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // -1000 is the code GenerateImageTask.run sets when no face is found or analyzeSkin
        // returns false.
        if(-1000 == this.errorCode) {
            this.task.session.close();
            (new AlertDialog.Builder(this.task.dialog.getActivity())).setDefaultStyle().setPositiveButton(R.string.dialog_Ok, new DismissListener(this)).setMessage(R.string.selfie_no_face_detected).show();
        } else {
            ToastUtils.show(R.string.more_error);
            // ResultRunnable then shows the stored report and unlocks the rows, with no new image.
            this.task.showResultOnUi(null, this.task.report);
        }

    }
}
