/*
 * Shows a photo together with a QR code for it. The QR code image comes from a URI passed in the
 * intent, or from a process-wide cache keyed by the photo URI, or from uploading the photo and
 * then querying and downloading a QR code for the uploaded location. A loading spinner runs while
 * this happens. On any failure an error layout appears after one second, and tapping it restarts
 * loadQrCode. Views are looked up again and loading restarts on every onResume.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKPhoto_QrcodeEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import widget.LoadingCircleView;

public class PhotoQRCodeActivity extends BaseFragmentActivity {


    /**
     * Maps a photo URI to its downloaded QR code URI for all instances; it is written only after a
     * successful download and emptied only by clearCache.
     */
    private static final Map<Uri, Uri> uriCache = new HashMap<>();

    private LoadingCircleView loadingView;
    private View contentLayout;
    private View errorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_qr_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen as the current image path in the shared status manager.
        StatusManager.getInstance().setImagePath("photoQRCode");
        Globals.getInstance().setPausedPage((String)null);
        // Called from onResume, so returning to the screen reloads both images and starts the QR
        // code load again.
        setupViews();
    }


    private void setupViews(){
        errorLayout = findViewById(R.id.photoQRCodeErrorLayout);
        contentLayout = findViewById(R.id.photoQRCodeContentLayout);
        loadingView = (LoadingCircleView) findViewById(R.id.photoQRCodeLoadingLayout);

        findViewById(R.id.photoQRCodeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this is the only activity in its task, the launcher screen is started first
                // so finishing doesn't leave the task empty.
                if (isTaskRoot()) {
                    Intent startActivityIntent = new Intent(PhotoQRCodeActivity.this, LauncherActivity.class);
                    PhotoQRCodeActivity.this.startActivity(startActivityIntent);
                }
                PhotoQRCodeActivity.this.finish();
            }
        });

        Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
        showPhotoImage(imageUri);
        loadQrCode();
    }

    private void loadQrCode(){
        loadingView.setVisibility(View.VISIBLE);
        loadingView.start();

        Uri qrCodeUri = getIntent().getParcelableExtra("KEY_QR_CODE_URI");
        // A QR code URI in the intent takes priority; only without one is the cache checked, and
        // only on a cache miss does the upload start.
        if(qrCodeUri == null){
            Uri imageUri = getIntent().getParcelableExtra("KEY_IMAGE_URI");
            if(uriCache.containsKey(imageUri)){
                showQrImage(uriCache.get(imageUri));
            }else{
                loadQrImageFromPath(imageUri);
            }
        }else{
            showQrImage(qrCodeUri);
        }
    }

    private void showQrImage(Uri uri){
        ImageView qrCodeImage = (ImageView) findViewById(R.id.photoQRCodeContentImage);
        qrCodeImage.setImageURI(uri);
        // Only the QR image path hides the spinner; the error path switches layouts instead.
        loadingView.setVisibility(View.GONE);
        logQrCodeShown();
    }

    private void logQrCodeShown() {
        // The show event is sent only when the intent carries a recognizable source.
        YMKPhoto_QrcodeEvent.Source source = YMKPhoto_QrcodeEvent.Source.fromIntent(getIntent());
        if (source != null) {
            new YMKPhoto_QrcodeEvent.Builder(YMKPhoto_QrcodeEvent.Operation.SHOW, source).send();
        }
    }

    private void loadQrImageFromPath(final Uri imageUri) {
        // A null photo URI can't be uploaded, so it goes straight to the delayed error state.
        if(imageUri != null){
            // Uploads the photo file, then hands the resulting location to cacheAndShowUri for the
            // QR code step.
            AsyncHelper.addCallback(ConsultationModeUnit.uploadFile(imageUri.getPath()), new ResultCallback2<Uri>() {
                @Override
                public void onSuccess(Uri s3Uri) {
                    cacheAndShowUri(imageUri, s3Uri);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    showErrorState();
                }
            });
        }else {
            showErrorState();
        }
    }

    public static void clearCache() {
        uriCache.clear();
    }

    private void cacheAndShowUri(final Uri imageUri, Uri s3Uri) {
        // The current time in milliseconds is passed along with the uploaded location to query for
        // and download the QR code.
        AsyncHelper.addCallback(ConsultationModeUnit.queryAndDownloadQrCode(System.currentTimeMillis(), s3Uri), new ResultCallback2<Uri>() {
            @Override
            public void onSuccess(Uri qrUri) {
                // Caching here lets a later load of the same photo URI show the QR code without
                // uploading or querying again.
                uriCache.put(imageUri, qrUri);
                showQrImage(qrUri);
            }

            @Override
            public void onFailure(Throwable throwable) {
                showErrorState();
            }
        });
    }

    private void showErrorState() {
        // Shows the error layout after one second; tapping it retries loading the QR code
        Globals.postDelayed(new Runnable() {
            @Override
            public void run() {
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click listener is removed before retrying, so extra taps don't start
                        // more loads while this one runs.
                        contentLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);
                        errorLayout.setOnClickListener(null);
                        loadQrCode();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    private void showPhotoImage(Uri imageUri){
        // A null photo URI is only logged; QR loading still runs and ends in the error state
        // unless the intent carries a QR code URI.
        if(imageUri == null){
            Log.error("PhotoQRCodeActivity", "image uri should not be null");
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.photoQRCodeImage);
        imageView.setImageURI(imageUri);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("photoQRCode");
        super.onPause();
    }
}
