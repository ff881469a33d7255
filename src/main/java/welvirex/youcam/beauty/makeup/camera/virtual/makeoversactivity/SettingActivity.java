/*
 * Builds the settings rows in initViews and refreshes the country row's text each time the page
 * resumes. ViewBinders binds each row with a title string and a click action. Four rows open a
 * page by class, and the feedback row uses the inherited feedback listener. getPageName and
 * getLayoutId supply the parent with its page name and layout.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewBinders;

/**
 * The settings page: rows to the country picker, notification and privacy settings, feedback
 * and About.
 */
public class SettingActivity extends FeedbackLaunchActivity {
    /**
     * Holds the view returned for the country row. onPageResumed writes to it, so initViews must
     * have run first.
     */
    private TextView countryView;

    @Override
    protected void initViews() {
        findViewById(R.id.btn_setting_back).setOnClickListener(this.backClickListener);
        this.countryView = ViewBinders.bindGotoRow(findViewById(R.id.btn_change_country), R.string.setting_countries, v -> open(CountryPickerActivity.class));
        ViewBinders.bindGotoRow(findViewById(R.id.btn_notifications), R.string.setting_notifications, v -> open(NotificationSettingsActivity.class));
        ViewBinders.bindGotoRow(findViewById(R.id.btn_privacy), R.string.setting_privacy, v -> open(PrivacySettingsActivity.class));
        ViewBinders.bindGotoRow(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, this.editFeedbackClickListener);
        ViewBinders.bindGotoRow(findViewById(R.id.btn_about), R.string.setting_about, v -> open(AboutActivity.class));
    }

    private void open(Class<?> page) {
        startActivity(new Intent(getApplicationContext(), page));
    }

    @Override
    protected void onPageResumed() {
        super.onPageResumed();
        // Refreshed on every resume, so a country picked in CountryPickerActivity shows when the
        // user comes back.
        this.countryView.setText(CountryPrefs.getCountryName());
    }

    @Override
    protected String getPageName() {
        return "settingPage";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }
}
