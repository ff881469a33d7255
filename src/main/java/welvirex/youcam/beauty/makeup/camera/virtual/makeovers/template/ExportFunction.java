/*
 * Acts as one step of the look-export future chain built in LookImageExporter. It takes the
 * rendered look bitmap, writes it and up to two detail images as JPEGs into the template
 * directory, and records their paths on the shared LookResult. Only user-made, non-default looks
 * then request a sample image from BeautifierManager; ExportCallback completes that future later
 * by calling back into renderSampleBitmap and reading templateId. Other looks resolve at once with
 * null, which the next step receives as the sample path.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template;

import com.pf.common.utility.BitmapUtils;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Bitmaps;
import com.pf.ymk.engine.EngineItem;

import java.io.File;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.BeautifierEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.ContestShareHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;

final class ExportFunction implements AsyncFunction {

    final Activity activity;
    final String templateId;
    /**
     * Created by LookImageExporter and shared across the chain; this class fills its three path
     * fields, and templateId is set later when the template is saved.
     */
    final LookImageExporter.LookResult result;
    final PanelDataCenter.LookType lookType;
    /**
     * Generated once per export; used both to request the sample image and to find the engine item
     * whose rect crops it.
     */
    final String sessionId;

    ExportFunction(Activity activity,
                                    LookImageExporter.LookResult result,
                                    String templateId, PanelDataCenter.LookType lookType,
                                    String sessionId) {
        this.activity = activity;
        this.result = result;
        this.templateId = templateId;
        this.lookType = lookType;
        this.sessionId = sessionId;
    }

    @Override
    public ListenableFuture apply(Object input) throws Exception {
        // Assumes the preceding step's value is a Bitmap; any other value throws
        // ClassCastException and fails the chain.
        return onBitmapReady((Bitmap)input);
    }

    public ListenableFuture<String> onBitmapReady(final Bitmap bitmap) throws Exception {
        // Runs before any of the files below is written into TemplateFiles' directory.
        TemplateFiles.prepareDirectory();
        // Built from the current edit snapshot; its sections decide which detail images get
        // produced.
        final DetailAdapter adapter = new DetailAdapter(activity, BeautifierHolder.currentEditSnapshot());
        // saveImage recycles the bitmap, so it must not be touched after this line.
        result.imagePath = saveImage(bitmap);
        // The product-section check writes the product-details file into productDetailsPath, and the
        // detail-section check writes the look-details file into lookDetailsPath.
        result.productDetailsPath = adapter.hasProductSection() ? saveProductDetailsImage(adapter) : null;
        result.lookDetailsPath = adapter.hasDetailSection() ? saveLookDetailsImage(adapter) : null;

        // Default looks get no sample image
        if (ContestShareHelper.isDefaultLook(templateId)) {
            return Futures.immediateFuture(null);
        }

        // Only user-made looks export a sample image
        if (lookType != PanelDataCenter.LookType.USERMADE) {
            return Futures.immediateFuture(null);
        }

        return exportSampleImage();
    }

    ListenableFuture<String> exportSampleImage() {
        final SettableFuture<String> future = SettableFuture.create();

        // The engine's answer arrives later in ExportCallback.onBeautifierResult, which completes
        // this future; the caller gets it uncompleted.
        BeautifierManager.getInstance().exportSampleImage(BeautifierEditCenter.getInstance().getEditState(), sessionId, new ExportCallback(this, future));

        return future;
    }

    Bitmap renderSampleBitmap(ViewBuffer viewBuffer) {
        // Copies the engine buffer into a new ARGB_8888 bitmap of its size, with width and height
        // truncated to int, and releases the buffer right after copying.
        Bitmap source = BitmapUtils.createBitmap((int) viewBuffer.getWidth(), (int) viewBuffer.getHeight(), Bitmap.Config.ARGB_8888);
        viewBuffer.copyTo(source);
        viewBuffer.release();

        // A null engine item or an absent rect falls back to an empty Rect, and the crop is done
        // with no rotation.
        EngineItem engineItem = Md5Utils.findEngineItem(sessionId, 1.f, true);
        return ImageUtils.cropAndRotate(
                source,
                (engineItem != null ? engineItem.getRect() : Optional.<Rect>absent()).or(new Rect()),
                UIImageOrientation.ImageRotate0,
                true,
                false
        );
    }

    String saveImage(Bitmap bitmap) {
        File imageFile = new File(LookImageExporter.imagePath(templateId));
        Bitmaps.Saver.JPEG.save(bitmap, imageFile);
        bitmap.recycle();
        return "file://" + imageFile.getAbsolutePath();
    }

    String saveProductDetailsImage(DetailAdapter adapter) {
        File imageFile = new File(LookImageExporter.productDetailsPath(templateId));
        Bitmaps.Saver.JPEG.save(LookImageExporter.captureProductBitmap(activity, adapter), imageFile);
        return imageFile.getAbsolutePath();
    }

    String saveLookDetailsImage(DetailAdapter adapter) {
        File imageFile = new File(LookImageExporter.lookDetailsPath(templateId));
        Bitmaps.Saver.JPEG.save(LookImageExporter.captureDetailBitmap(activity, adapter), imageFile);
        return imageFile.getAbsolutePath();
    }


}
