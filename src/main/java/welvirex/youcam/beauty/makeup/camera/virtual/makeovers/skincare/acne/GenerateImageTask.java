/*
 * Background task that turns a loaded photo into the skin analysis image for the detail dialog.
 * run() detects faces, analyzes skin on the first face and renders the chosen layers into a new
 * bitmap. It also stores the photo, faces and report in the dialog's liveResult, so later row taps
 * can re-render without detecting again. onDone hands the bitmap to the dialog on the UI thread
 * through ResultRunnable, and onError passes the failure code to ErrorRunnable. The BusySession
 * passed in is closed on the UI thread by ResultRunnable or, for a face failure, by ErrorRunnable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PromisedTask;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters;
import com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport;
import com.pf.ymk.engine.EngineItem;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;

class GenerateImageTask extends PromisedTask<Void, Void, Bitmap> {
    final SkinCareDetailDialog dialog;
    final Bitmap sourceBitmap;
    final SkinAnalysisParameters parameters;
    /**
     * The record's stored scores; these are what gets shown, since the report analyzeSkin fills is
     * not kept.
     */
    final SkinAnalysisReport report;
    final BusySession session;
    /**
     * The row the dialog opened on; ResultRunnable passes it to updateScores to choose the
     * selected row.
     */
    final  welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score score;

    GenerateImageTask(SkinCareDetailDialog dialog, Bitmap origin, SkinAnalysisParameters parameters, SkinAnalysisReport report, BusySession session, welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score score) {
        this.dialog = dialog;
        this.sourceBitmap = origin;
        this.parameters = parameters;
        this.report = report;
        this.session = session;
        this.score = score;
    }

    @Override
    protected Bitmap run(Void arg) throws TaskError {
        // A null photo fails at once with the invalid-parameter code, before any engine call.
        if(this.sourceBitmap == null) {
            throw (new TaskError()).setErrorCode(NetTask.ErrorCode.INVALID_PARAMETER.getCode());
        } else {
            ViewBuffer buffer = new ViewBuffer(this.sourceBitmap);
            List<EngineItem> engineItems = VenusHelper.getEngine().detectFaces(buffer, UIImageOrientation.ImageRotate0);
            // -1000: no face found or the skin analysis failed
            if (CollectionUtils.isEmpty(engineItems)) {
                throw (new TaskError()).setErrorCode(-1000);
            }

            int bitmapWidth = this.sourceBitmap.getWidth();
            int bitmapHeight = this.sourceBitmap.getHeight();
            // One int per pixel, so a 1000x800 photo needs 800,000 ints; this one array is
            // analyzed, rendered into and copied into the result.
            int[] inputData = new int[bitmapWidth * bitmapHeight];
            this.sourceBitmap.getPixels(inputData, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
            // Only the first detected face is used, even when several are found.
            FaceRect faceRect = engineItems.get(0).getFaceRect();
            FaceAlignData analysisHandle = engineItems.get(0).getFaceData().getAlignData();
            Rect leaveRect = new Rect(faceRect.getLeft(), faceRect.getTop(), faceRect.getRight(), faceRect.getBottom());
            // Waits on the engine through waitForReady before the analysis call.
            this.dialog.isReady();
            if(!this.dialog.analyzeSkin(bitmapWidth, bitmapHeight, inputData, leaveRect, analysisHandle)) {
                throw (new TaskError()).setErrorCode(-1000);
            } else {
                Bitmap cosmeticResultBitmap = this.dialog.renderSkinCareImage(bitmapWidth, bitmapHeight, this.parameters, inputData);
                // Saved for the score-row handler, which re-renders from originalImage and needs
                // faces to be non-empty.
                this.dialog.liveResult = new LiveMakeupCtrl.CaptureResult(this.sourceBitmap, null, null, engineItems, this.report, true);
                return cosmeticResultBitmap;
            }
        }
    }

    @Override
    protected synchronized void onDone(Bitmap result) {
        // The result is stored even when null, so dismiss() sees whatever the last render
        // produced.
        super.onDone(result);
        this.dialog.analyzedBitmap = result;
        // Row clicks are wired only after a render that produced a bitmap; otherwise the rows get
        // no re-render handler.
        if(result != null) {
            this.dialog.bindClickListeners(new View[]{this.dialog.skinHealthView, this.dialog.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.ALL.ordinal()].getView(), this.dialog.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.SPOT.ordinal()].getView(), this.dialog.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.WRINKLE.ordinal()].getView(), this.dialog.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.TEXTURE.ordinal()].getView(), this.dialog.scoreRows[welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()});
        }

        // The report in liveResult is the one passed to the constructor, that is, the record's
        // stored scores.
        this.showResultOnUi(result, this.dialog.liveResult.report);
    }

    @Override
    protected void onError(int status) {
        super.onError(status);
        Log.error("SkinCareDetailDialog", "Generate image fail : " + String.valueOf(status));
        Activity activity = this.dialog.getActivity();
        // With no activity attached, neither alert nor fallback runs.
        if(activity != null) {
            activity.runOnUiThread(new ErrorRunnable(this, status));
        }

    }

    /**
     * Used by onDone and by ErrorRunnable's fallback; a null bitmap keeps the photo on screen but
     * still fills in the scores.
     */
    void showResultOnUi(Bitmap result, SkinAnalysisReport report) {
        Activity activity = this.dialog.getActivity();
        if(activity != null) {
            activity.runOnUiThread(new ResultRunnable(this, report, result));
        }

    }
}
