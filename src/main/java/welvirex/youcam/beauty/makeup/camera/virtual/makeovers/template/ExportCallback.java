/*
 * Receives the beautifier engine's result for a sample-image export and completes the future that
 * ExportFunction.exportSampleImage handed out. It first resets the edit center's edit state from
 * the current image state. It then either fails the future when no result buffer came back, or
 * renders the buffer through ExportFunction and completes the future with the string
 * TemplateFiles.saveSample returns for the template id.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import android.graphics.Bitmap;

import com.google.common.util.concurrent.SettableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.BeautifierEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;

class ExportCallback implements BeautifierManager.BeautifierListener {
    final ExportFunction exportFunction;
    /**
     * Completed once in onBeautifierResult, with the saved sample string or an exception; the next
     * step of LookImageExporter's chain waits on it.
     */
    final SettableFuture future;

    ExportCallback(final ExportFunction exportFunction, final SettableFuture future) {
        this.exportFunction = exportFunction;
        this.future = future;
    }

    @Override
    public void onBeautifierResult(final BeautifierTaskInfo beautifierTaskInfo) {
        final ImageStateInfo imageState = BeautifierHolder.currentImageState();
        // A missing image state or a missing DataEditHolder both lead to a null holder; false is
        // passed either way.
        if (imageState != null && imageState.getDataEditHolder() != null) {
            BeautifierEditCenter.getInstance().setEditState(imageState.getDataEditHolder(), false);
        } else {
            BeautifierEditCenter.getInstance().setEditState((DataEditHolder) null, false);
        }

        final ViewBuffer viewBuffer = beautifierTaskInfo.getResultBuffer();
        if (viewBuffer == null) {
            // Failing here fails every later step of the transformAsync chain, so no template gets
            // saved.
            future.setException(new Throwable("exportSampleImage getResultBuffer is null"));
        } else {
            final Bitmap sample = exportFunction.renderSampleBitmap(beautifierTaskInfo.getResultBuffer());
            future.set(TemplateFiles.saveSample(exportFunction.templateId, sample));
        }
    }
}
