package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The extra-downloads page of one category, opened from the panels' download buttons with the
 * category's id, name and type; it shows the category's name.
 */
public class ExtraDownloadActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME");
        setTitle(name != null ? name : getString(R.string.common_download));
    }
}
