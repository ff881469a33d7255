package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The home screen: hosts the launcher page.
 */
public class LauncherActivity extends BaseFragmentActivity {

    private boolean pageShown;
    private boolean pageSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SplashActivity.isReady(this)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_launcher);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.launcherFragmentContainer, new LauncherFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageShown = true;
        // The launcher is this screen's one page: it is selected once, before its first resume.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.launcherFragmentContainer);
        if (!pageSelected && page instanceof LauncherFragment) {
            pageSelected = true;
            ((LauncherFragment) page).onPageShow(0);
        }
    }

    @Override
    protected void onPause() {
        pageShown = false;
        super.onPause();
    }

    /** True while the launcher page is on screen. */
    public boolean isLauncherPageShown() {
        return pageShown;
    }

    /** Ads can't be had here: no leave ad is loaded. */
    public void preloadLeaveAd() {
    }
}
