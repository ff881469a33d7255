/*
 * Shows an optional background image, named by a URL string in the intent, under a partly
 * transparent overlay, with an optional blur. Glide loads the image into the background view.
 * Whether the blur is applied depends on a boolean extra, and an empty URL falls back to a bundled
 * avatar drawable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pf.common.glide.transformation.BlurTransformation;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class DummyImageViewActivity extends BaseFragmentActivity{
    private static final String TAG = "DummyImageViewActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_imageview);
        String backgroundUrl = getIntent().getStringExtra("BACKGROUND_URL");

        ImageView imageView = (ImageView) findViewById(R.id.background);
        ImageView blackGlass = (ImageView) findViewById(R.id.blackGlass);
        Log.debug(TAG, "backgroundUrl: "+backgroundUrl);
        // Only a missing extra hides both views. An empty string is not treated as missing: it
        // keeps both views visible and loads the bc_avatar_mugshot drawable.
        if(backgroundUrl == null) {
            imageView.setVisibility(View.GONE);
            blackGlass.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            blackGlass.setVisibility(View.VISIBLE);
            // setImageAlpha takes values from 0 to 255, so 102 draws the overlay at 40% opacity.
            blackGlass.setImageAlpha(102);
            // Both branches load the same source; they differ only in whether the blur
            // transformation is applied.
            if(getIntent().getBooleanExtra("BACKGROUND_WITH_BLUR_EFFECT", false)) {
                Log.debug(TAG, "with BlurEffect");
                Glide.with(this)
                        .load(backgroundUrl.isEmpty() ? R.drawable.bc_avatar_mugshot : Uri.parse(backgroundUrl))
                        .apply(new RequestOptions().transform(new BlurTransformation(this, 0.1f, 32)))
                        .into(imageView);
            } else {
                Log.debug(TAG, "without BlurEffect");
                Glide.with(this)
                        .load(backgroundUrl.isEmpty() ? R.drawable.bc_avatar_mugshot : Uri.parse(backgroundUrl))
                        .into(imageView);
            }
        }
    }
}
