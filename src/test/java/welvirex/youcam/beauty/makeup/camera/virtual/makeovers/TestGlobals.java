package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as every test and the README's start run it (Robolectric picks "Test" + the manifest's
 * application): as on a device, only a declared activity starts (the system's permission screen is
 * there to answer a permission request) and external storage is mounted; then the app's own start runs.
 */
public class TestGlobals extends Globals {
    @Override
    public void onCreate() {
        shadowOf(this).checkActivities(true);
        Intent request = getPackageManager().buildRequestPermissionsIntent(new String[]{Manifest.permission.CAMERA});
        ComponentName permissions = new ComponentName(request.getPackage(), "GrantPermissionsActivity");
        IntentFilter filter = new IntentFilter(request.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(getPackageManager()).addActivityIfNotPresent(permissions);
        shadowOf(getPackageManager()).addIntentFilterForActivity(permissions, filter);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.onCreate();
    }
}
