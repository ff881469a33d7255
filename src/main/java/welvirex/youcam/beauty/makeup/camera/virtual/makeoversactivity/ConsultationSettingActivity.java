/*
 * Runs the consultation settings screen: a back button, a country row, a feedback row and a
 * startup check of the stored country. initViews loads the country list asynchronously; an empty
 * list or a load failure falls back to a US country, otherwise the stored country or the first
 * listed one is applied through ConsultationCountryActivity.setCountry when it differs from the
 * stored code. The country row opens ConsultationCountryActivity, and onPageResumed rewrites the
 * row's text from CountryPrefs so a choice made there shows on return.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.cyberlink.beautycircle.model.Country;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils2;

import java.util.List;
import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequester;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ViewBinders;

public class ConsultationSettingActivity extends FeedbackLaunchActivity {
    /**
     * Value returned by bindGotoRow for the country row; onPageResumed writes the current country
     * name into it.
     */
    private TextView countryView;

    @Override
    protected void initViews() {
        // The back button is bound only when the layout contains it.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(this.backClickListener);
        }
        AsyncHelper.addCallback(CountryPrefs.getCountryList(), new FutureCallback<List<Country>>() {
            @Override
            public void onSuccess(List<Country> countryList) {
                handleCountries(countryList);
            }

            public void handleCountries(List<Country> countries) {
                Country c;
                // A null or empty list is handled like a download failure, so the US fallback in
                // onFailure applies.
                if (CollectionUtils.isEmpty(countries)) {
                    onFailure(new YMKNetworkAPI.DownloadFailedException());
                    return;
                }
                // With a stored country code, the country is rebuilt from the stored language and
                // code, named in the display locale; without one the first listed country is used.
                if (!TextUtils.isEmpty(CountryPrefs.getCountryCode())) {
                    c = new Country(new Locale(CountryPrefs.getCurrentLanguage(), CountryPrefs.getCountryCode()), DateUtils2.getLocale());
                } else {
                    c = countries.get(0);
                }

                // setCountry runs only when the stored code differs from the chosen code, ignoring
                // case; for example, with no stored code and a first entry "TW", "" differs from
                // "TW" and the first country is applied.
                if (!CountryPrefs.getCountryCode().equalsIgnoreCase(c.getCode())) {
                    // A busy indicator with zero delay is passed in, and SKU status is requested
                    // as the follow-up once the country is set.
                    ConsultationCountryActivity.setCountry(c, ConsultationSettingActivity.this.support.showBusy(0L, 0), new Runnable() {
                        @Override
                        public void run() {
                            SkuRequester.requestSkuStatus(ConsultationSettingActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable ignore) {
                // The fallback builds the country from Locale.US for both arguments and passes no
                // follow-up task.
                ConsultationCountryActivity.setCountry(new Country(Locale.US, Locale.US), ConsultationSettingActivity.this.support.showBusy(0L, 0), null);
            }
        });
        this.countryView = ViewBinders.bindGotoRow(findViewById(R.id.btn_change_country), R.string.setting_countries, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ConsultationCountryActivity.class));
            }
        });
        ViewBinders.bindGotoRow(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, this.feedbackClickListener);
        // The feedback row is made visible here rather than relying on the layout's visibility.
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);
    }

    @Override
    protected String getPageName() {
        return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }

    @Override
    protected void onPageResumed() {
        super.onPageResumed();
        // The text is refreshed on every resume, so a country picked in
        // ConsultationCountryActivity appears when the user comes back.
        if (this.countryView != null) {
            this.countryView.setText(CountryPrefs.getCountryName());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consultation_setting;
    }
}
