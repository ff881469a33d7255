/*
 * After saved state is restored, this camera activity rebuilds its launch intent from stored
 * preferences when the current intent has neither a SKU GUID nor a look GUID. The new intent turns
 * on LiveCameraMode and carries the stored SKU, pattern, type, item, history list, look GUID and
 * download URL, so later getIntent reads see the last saved try-on selection.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyberlink.beautycircle.BeautyCirclePreferences;

public class LiveCameraActivity extends CameraActivity {
    public LiveCameraActivity() {
        super();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both GUID extras must be null or empty. For example, an intent with only extra_look_guid
        // set keeps its own extras, and a null intent is left untouched.
        if (this.getIntent() != null && TextUtils.isEmpty(this.getIntent().getStringExtra("extra_sku_guid"))
                && TextUtils.isEmpty(this.getIntent().getStringExtra("extra_look_guid"))) {
            // A fresh Intent replaces the old one, so any other extras the original carried are
            // dropped.
            Intent intent = new Intent();
            intent.putExtra("LiveCameraMode", true);
            // A preference that was never stored yields a null extra.
            intent.putExtra("extra_sku_guid", BeautyCirclePreferences.get().getString("PREF_SKU_GUID", null));
            intent.putExtra("extra_sku_pattern_guid", BeautyCirclePreferences.get().getString("PREF_SKU_PATTERN_GUID", null));
            intent.putExtra("extra_sku_type", BeautyCirclePreferences.get().getString("PREF_SKU_TYPE", null));
            intent.putExtra("extra_sku_item_guid", BeautyCirclePreferences.get().getString("PREF_SKU_ITEM_GUID", null));
            intent.putExtra("extra_history_sku_list", BeautyCirclePreferences.get().getString("PREF_HISTORY_SKU_INFO", null));
            intent.putExtra("extra_look_guid", BeautyCirclePreferences.get().getString("PREF_LOOK_GUID", null));
            intent.putExtra("extra_download_url", BeautyCirclePreferences.get().getString("PREF_LOOK_DOWNLOAD_URL", null));
            this.setIntent(intent);
        }
    }
}
