package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/** The looks page of the launcher's looks tile. */
public class MoreMakeupActivity extends BaseActivity {
    /** The new-badge key of the look categories' last-modified times. */
    public static final String BADGE_KEY = "MoreMakeupCategory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.more_makeup_title);
    }
}
