/*
 * Takes a still picture from the barcode camera view, reads a barcode from its pixels with ZXing,
 * looks that barcode up on the server and then switches the app into barcode mode with the result.
 * The camera runs from onResume to onPause. The scan field holds the running work and also works
 * as a busy flag: takePicture only starts when it is disposed, and failure or pause resets it.
 * Decoding and the request run on the io scheduler, and results are handled on the main thread.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.utils.CameraUtils;
import com.pf.cameraview.utils.CaptureCallback;
import com.pf.common.network.RequestTask;
import com.pf.common.utility.Log;

import java.util.Collections;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.BarcodeRequests;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.BarcodeListResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;

/**
 * The barcode camera: a picture of a product's barcode is read, the server names the sku of that
 * barcode, and the app enters barcode mode on it (ExclusiveModeUnit).
 */
public class CameraFragment extends Fragment {
    private static final String TAG = "CameraFragment";

    private BaseCamera camera;
    /**
     * Starts out disposed so the first tap is allowed; a disposed value means no scan is running.
     */
    private Disposable scan = Disposables.disposed();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_barcode_cam, container, false);
        camera = root.findViewById(R.id.barcode_camera_view);
        root.findViewById(R.id.cameraBackButton).setOnClickListener(v -> handleBackPress());
        root.findViewById(R.id.barcode_scan_button).setOnClickListener(v -> takePicture());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        camera.start(CameraUtils.getCameraConfig(getActivity()));
    }

    @Override
    public void onPause() {
        camera.stop();
        // Disposing here cancels any pending decode, request or mode switch, so their callbacks
        // don't reach a paused fragment.
        scan.dispose();
        super.onPause();
    }

    public void handleBackPress() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void takePicture() {
        BaseCamera.Controller controller = camera.getController();
        // Ignores taps while the controller is not ready or while a scan is still in progress.
        if (controller == null || !scan.isDisposed()) {
            return;
        }
        // Marks the scan as busy before the capture callback arrives; an empty disposable is not
        // disposed, so a second tap during capture returns early.
        scan = Disposables.empty();
        controller.takePicture(new CaptureCallback() {
            @Override
            public void onShutter() {
            }

            @Override
            public void onRawPicture(byte[] bytes) {
            }

            @Override
            public void onPictureTaken(byte[] data) {
                // Storing the chain's disposable keeps the busy state until success or failure. A
                // NotFoundException from decoding, or a request error, goes to onScanFailed.
                scan = Single.fromCallable(() -> readBarcode(data))
                        .flatMap(CameraFragment::findSku)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(CameraFragment.this::enterBarcodeMode, CameraFragment.this::onScanFailed);
            }
        });
    }

    /** The text of the barcode in the picture; NotFoundException when it shows none. */
    static String readBarcode(byte[] picture) throws NotFoundException {
        // Bytes that can't be decoded give null, which is reported as not found so the caller sees
        // a single failure type.
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        if (bitmap == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        // ARGB pixels row by row, with a stride equal to the width, as RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Sends a one-item list and keeps the first barcode of the response; an empty list throws
     * inside map, and that error reaches onScanFailed.
     */
    private static Single<BarcodeListResponse.Barcode> findSku(String barcode) {
        return new RequestTask.Builder<>(BarcodeRequests.barcodeRequest(Collections.singletonList(barcode),
                QuickLaunchPreferenceHelper.QuickLaunchFlags.getBrandId()), BarcodeRequests.barcodeResponseParser())
                .buildSingle(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .map(response -> response.getBarcodes().get(0));
    }

    private void enterBarcodeMode(BarcodeListResponse.Barcode barcode) {
        // scan now holds the mode switch so that onPause can cancel it; a failure there is handled
        // like a failed scan.
        scan = ExclusiveModeUnit.enterFromBarcode(getActivity(), barcode)
                .subscribe(() -> Log.debug(TAG, "barcode mode: " + barcode.barcode), this::onScanFailed);
    }

    private void onScanFailed(Throwable error) {
        Log.error(TAG, "scan", error);
        // Resets to disposed so the next tap can start a new scan.
        scan = Disposables.disposed();
        // The activity may be gone when a late failure arrives; then only the log entry remains.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.barcode_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
