/*
 * Lists the ad settings of six fixed placement keys from AdController, one PreferenceView row per
 * key, each titled by a string resource. Each row's value is HTML built from whichever AdSettings
 * fields are non-empty and rendered with Html.fromHtml. A null settings object gives a row with an
 * empty value.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdParams.AdSettings;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ad.AdController;

import widget.PreferenceView;

public class AdvertisementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_info);
        showAdList();
        setTopBarTitle(R.string.test_setting_advertisement_info);
    }

    public void showAdList() {
        LinearLayout list = (LinearLayout) findViewById(R.id.list_ad_info);
        // Rows appear in the order of these calls.
        addAdInfoRow(AdController.getSettings("ymk_android_leaveapp_ad5"), list, R.string.ad_back_key);
        addAdInfoRow(AdController.getSettings("ymk_android_result_page_ad6"), list, R.string.ad_result_page);
        addAdInfoRow(AdController.getSettings("ymk_android_photopicker_ad5"), list, R.string.ad_library_picker);
        addAdInfoRow(AdController.getSettings("ymk_android_launcher_banner_ad2"), list, R.string.ad_launcher_top_banner);
        addAdInfoRow(AdController.getSettings("ymk_android_launcher_card_ad1"), list, R.string.ad_launcher_live_card);
        addAdInfoRow(AdController.getSettings("ymk_android_launcher_tile_ad4"), list, R.string.ad_launcher_tile);
    }

    /**
     * placementId here is a string resource id for the row title, not the settings field of the
     * same name.
     */
    private void addAdInfoRow(AdSettings settings, LinearLayout list, int placementId) {
        StringBuilder title = new StringBuilder();

        // The four blocks are independent, so one row can list several ad types, or none.
        if (settings != null && !TextUtils.isEmpty(settings.title)) {
            title.append("Ad type : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append("facebook").append("</b>").append("</font>")
                    .append("<br>");
            title.append("Facebook id : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append(settings.title).append("</b>").append("</font>")
                    .append("<br>");
        }

        if (settings != null && !TextUtils.isEmpty(settings.placementId)) {
            title.append("Ad type : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append("google").append("</b>").append("</font>")
                    .append("<br>");
            title.append("Google id : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append(settings.placementId).append("</b>").append("</font>")
                    .append("<br>");
        }

        if (settings != null && !TextUtils.isEmpty(settings.description)) {
            title.append("Ad type : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append("intowow").append("</b>").append("</font>")
                    .append("<br>");
            title.append("Intowow id : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append(settings.description).append("</b>").append("</font>")
                    .append("<br>");
        }

        // This block puts the settings' appId in the Ad type slot and shows adUnitId as the
        // mediation id.
        if (settings != null && !TextUtils.isEmpty(settings.adUnitId)) {
            title.append("Ad type : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append(settings.appId).append("</b>").append("</font>")
                    .append("<br>");
            title.append("Banner mediationId id : ").append("<font color=\"#0000ff\">")
                    .append("<b>").append(settings.adUnitId).append("</b>").append("</font>")
                    .append("<br>");
        }

        // With nothing appended, the row still gets added, with empty value text.
        PreferenceView preferenceView = new PreferenceView.Builder(this)
                .title(placementId)
                .value(Html.fromHtml(title.toString()))
                .setLayout(R.layout.pf_preference_long_view)
                .build();
        list.addView(preferenceView);
    }
}
