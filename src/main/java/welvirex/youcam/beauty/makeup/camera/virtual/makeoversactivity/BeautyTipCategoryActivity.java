package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** The beauty-tip categories page. */
public class BeautyTipCategoryActivity extends BaseActivity {
    /** The new-badge key of the beauty-tip categories' last-modified times. */
    public static final String BADGE_TYPE = "BeautyTipCategory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.beauty_tip_title);
    }
}
