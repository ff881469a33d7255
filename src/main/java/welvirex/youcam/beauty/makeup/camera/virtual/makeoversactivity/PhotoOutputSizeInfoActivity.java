/*
 * Builds a read-only list of diagnostic values about photo output size: one row per photo quality
 * with its computed output size, followed by rows for the maximum texture length, the device
 * texture size, the camera's biggest resolution and the current memory criteria. Each row is a
 * title and value item appended to the list container in this order, with numbers turned into text
 * by string concatenation.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.PhotoQuality;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.TextureSizeInfo;

/**
 * Show various info on the final output size
 */
public class PhotoOutputSizeInfoActivity extends BaseActivity {
    /**
     * Needs the content view to be set first, because the list container is looked up from it.
     */
    public void populateOutputSizeInfo() {
        LinearLayout listRoot = (LinearLayout) findViewById(R.id.list_output_size_info);
        // Quality rows come out in the order getQualities returns them, ahead of the fixed rows
        // below.
        for (PhotoQuality photoQuality : PhotoQuality.getQualities()) {
            listRoot.addView(
                new TestSettingActivity.PreferenceItem(this)
                    .title(photoQuality.getTitleResId())
                    .value("" + PhotoQuality.getOutputSize(photoQuality))
                    .build());
        }
        listRoot.addView(
            new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_max_length_between_GPU_texture)
                .value("" + PhotoQuality.getMaxTextureLength())
                .build());
        listRoot.addView(
            new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_device_texture_size)
                .value("" + TextureSizeInfo.getDeviceTextureSize())
                .build());
        listRoot.addView(
            new TestSettingActivity.PreferenceItem(this)
                .title(R.string.test_setting_camera_biggest_resolution)
                .value("" + QuickLaunchPreferenceHelper.getCameraBiggestResolution(0))
                .build()
        );
        // Shows the enum constant's name rather than a number.
        listRoot.addView(
                new TestSettingActivity.PreferenceItem(this)
                        .title(R.string.test_setting_memory_criteria)
                        .value(PhotoQuality.MemoryCriteria.getCurrent().name())
                        .build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before populateOutputSizeInfo, which looks up the list container
        // in it.
        setContentView(R.layout.activity_photo_output_size_info);
        populateOutputSizeInfo();
        setTopBarTitle(R.string.test_setting_title_photo_output_size);
    }
}
