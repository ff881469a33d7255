/*
 * Lists content format versions as label and value rows built with
 * TestSettingActivity.PreferenceItem. The makeup version comes from
 * TemplateUtils.TEMPLATE_VERSION; the other three are fixed strings.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils;

public class ContentVersionInfoActivity extends BaseActivity {

    public void setupVersionInfo() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.list_content_version_info);
        // Concatenating with an empty string turns the version into the string that value() takes.
        linearLayout.addView(new TestSettingActivity
                .PreferenceItem(this)
                .title(R.string.test_setting_makeup_version)
                .value(TemplateUtils.TEMPLATE_VERSION + "").build());
        linearLayout.addView(new TestSettingActivity
                .PreferenceItem(this)
                .title(R.string.test_setting_sku_format_version)
                .value("4.0").build());
        linearLayout.addView(new TestSettingActivity
                .PreferenceItem(this)
                .title(R.string.test_setting_makeup_collection_version)
                .value("4.0").build());
        linearLayout.addView(new TestSettingActivity
                .PreferenceItem(this)
                .title(R.string.test_setting_sku_set_version)
                .value("2.0").build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupVersionInfo, because that method looks up the list
        // container with findViewById.
        setContentView(R.layout.activity_content_version_info);
        setupVersionInfo();
        setTopBarTitle(R.string.test_setting_content_version_info);
    }
}
