/*
 * Builds the About screen from rows: a back button, the current version name and code, and links
 * to legal information, terms of service and the privacy policy. On Google store builds, a
 * latest-version row linking to the store appears when a newer stored version exists. Terms and
 * privacy open a web viewer with a locale-formatted URL, while legal information shows a dialog
 * fragment added to the back stack. A hidden button opens the test settings after enough quick
 * taps. onPause records this page as the paused page in Globals, and onResume clears it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.PermissionChecker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppRatingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VersionUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewBinders;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.AppVersion;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.about.LegalDialogFragment;

public class AboutActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupButtons and setupTestSettingTrigger, because both
        // look up views by id.
        setContentView(R.layout.activity_about);
        setupButtons();
        setupTestSettingTrigger();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the marker that onPause sets, so it names this page only while the activity is
        // paused.
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("aboutPage");
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is consumed and tracked, so onKeyUp can tell a real
        // press-and-release from a repeat; repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // goBack runs only for a tracked, uncancelled back release with an empty fragment back
        // stack; with the legal dialog on the stack (count 1), the default handling takes the key
        // instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean openSettings() {
        // Returns true to report the request as handled once SettingActivity is started.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        return true;
    }

    private void setupButtons() {
        // Back
        findViewById(R.id.aboutBackBtn).setOnClickListener(onBackClick);
        // Current version
        TextView currentVersionBtn = ViewBinders.bindGotoRow(
                findViewById(R.id.currentVersionBtn), R.string.about_page_current_version, null);
        String versionName = AppVersion.getVersionName();
        // The row shows name and code together, e.g. name "5.0" with code 123 gives "5.0 (123)".
        currentVersionBtn.setText(versionName + " (" + AppVersion.getVersionCode() + ")");
        // The latest-version check runs only for the Google store build.
        if (StoreProvider.CURRENT == StoreProvider.GOOGLE) {
            showLatestVersion(versionName);
        }
        // Legal information
        ViewBinders.bindGotoRow(
                findViewById(R.id.legalInfoBtn), R.string.about_page_legal_information, onLegalClick);
        // Terms of service
        ViewBinders.bindGotoRow(
                findViewById(R.id.termsOfServiceBtn), R.string.bc_user_profile_terms, onTermsClick);
        // Privacy policy
        ViewBinders.bindGotoRow(
                findViewById(R.id.privacyPolicyBtn), R.string.bc_user_profile_privacy, onPrivacyClick);
    }

    private void setupTestSettingTrigger() {
        findViewById(R.id.launcherTestSettingBtn).setOnTouchListener(new View.OnTouchListener() {
            // Tap state belongs to this listener instance and is shared with the reset Runnable
            // posted on the same view.
            private boolean tapWindowOpen = false;
            private int tapCount = 0;
            // One tap opens the test settings in debug mode; five are needed otherwise.
            private int tapThreshold = AppContext.isDebugMode() ? 1 : 5;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_DOWN == event.getActionMasked()) {
                    // The first down opens an 850 ms window, and the posted Runnable closes it and
                    // zeroes the count, so five taps must all land within that window.
                    if (!tapWindowOpen) {
                        tapWindowOpen = true;
                        tapCount = 0;
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapWindowOpen = false;
                                tapCount = 0;
                            }
                        }, 850);
                    }
                    // Only ACTION_DOWN events count, so a single tap adds one no matter how many
                    // move or up events follow.
                    tapCount++;
                }
                // Checked on every event; the count is cleared once the activity starts, so one
                // reached threshold launches it only once.
                if (tapCount >= tapThreshold) {
                    tapCount = 0;
                    Intent intent = new Intent(getApplicationContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
                // Consuming every event keeps the whole gesture on this view.
                return true;
            }
        });
    }

    private void showLatestVersion(String currentVersion) {
        String latestVersion = QuickLaunchPreferenceHelper.getLatestVersion();
        // A null or empty stored version skips the comparison entirely.
        if (latestVersion != null && !latestVersion.isEmpty()) {
            if (VersionUtils.isUpdateAvailable(currentVersion, latestVersion)) {
                TextView latestVersionBtn = ViewBinders.bindGotoRow(
                        findViewById(R.id.latestVersionBtn), R.string.about_page_latest_version, onRateClick);
                latestVersionBtn.setText(latestVersion);
                // The latest-version row is made visible only here, when VersionUtils reports a
                // newer version.
                findViewById(R.id.latestVersionBtn).setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private View.OnClickListener onRateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppRatingHelper.openStore(AboutActivity.this);
        }
    };

    private View.OnClickListener onLegalClick = new View.OnClickListener() {
        // The dialog instance is kept between clicks and reused when it is not showing.
        private LegalDialogFragment legalDialog;

        @Override
        public void onClick(View v) {
            // A new instance is created when none exists yet or when the current one is already
            // visible.
            if (legalDialog == null || legalDialog.isVisible()) {
                legalDialog = new LegalDialogFragment();
            }
            showLegalDialog();
        }

        private void showLegalDialog() {
            // Nothing is shown unless the permission checker passes.
            if (PermissionChecker.forActivity(AboutActivity.this).pass()) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm == null || fm.isDestroyed()) {
                    return;
                }
                FragmentTransaction ft = fm.beginTransaction();
                // An earlier fragment with the same tag is removed in the same transaction, so
                // only one legal dialog is present at a time.
                Fragment prev = fm.findFragmentByTag("LegalDialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // DialogFragment.show commits the transaction, and committing after the state is
                // saved throws IllegalStateException, so the dialog is simply not shown then.
                if (!fm.isStateSaved()) {
                    ft.addToBackStack(null);
                    legalDialog.show(ft, "LegalDialog");
                }
            }
        }
    };

    private final View.OnClickListener onTermsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The URL resource is a format string whose placeholder receives the locale code.
            openWebPage(
                    String.format(getResources().getString(R.string.bc_url_terms_of_service), DateUtils2.getLocaleCode()),
                    getString(R.string.bc_user_profile_terms)
            );
        }
    };

    private final View.OnClickListener onPrivacyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openWebPage(
                    String.format(getResources().getString(R.string.bc_url_privacy_policy), DateUtils2.getLocaleCode()),
                    getString(R.string.bc_user_profile_privacy)
            );
        }
    };

    /**
     * RedirectUrl, Title and TopBarStyle are the extras passed to WebViewerExActivity.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
        intent.putExtra("RedirectUrl", url);
        intent.putExtra("Title", title);
        intent.putExtra("TopBarStyle", 2);
        startActivity(intent);
    }
}
