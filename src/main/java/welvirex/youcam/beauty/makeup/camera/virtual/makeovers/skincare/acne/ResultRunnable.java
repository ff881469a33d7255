/*
 * Applies a finished or failed image generation on the UI thread: it fills in the scores, shows
 * the bitmap if there is one, then closes the busy indicator.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.graphics.Bitmap;

import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;

class ResultRunnable implements Runnable {
    final GenerateImageTask task;
    final SkinAnalysisReport report;
    final Bitmap bitmap;

    ResultRunnable(GenerateImageTask task, SkinAnalysisReport report, Bitmap bitmap) {
        this.task = task;
        this.report = report;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        this.task.dialog.updateScores(this.report, this.task.score);
        this.task.dialog.showImage(this.bitmap);
        this.task.session.close();
    }
}
