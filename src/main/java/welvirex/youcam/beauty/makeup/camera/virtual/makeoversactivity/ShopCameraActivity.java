/*
 * Camera screen that holds its own live-setting control key in LiveLookManager for as long as it
 * exists.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.os.Bundle;

import com.pf.makeupcam.camera.LiveLookManager;

public class ShopCameraActivity extends CameraActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The key is set before super.onCreate and cleared only after super.onDestroy, so it
        // covers the base camera's whole lifecycle.
        LiveLookManager.setSettingControlKey(liveSettingKey);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LiveLookManager.clearSettingControlKey();
    }

    final private String liveSettingKey = "SHOP_CAM_LIVE_SETTING_CTRL_KEY";
}
