package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.android.PackageUtils;

import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;

/**
 * Reports whether the Facebook app is installed on the device.
 */
public final class FacebookStatusEvent extends FlurryEvent {

    public FacebookStatusEvent() {
        super("All_FB_Status");
        final Map<String, String> params = new HashMap<>();

        // 1 if the Facebook app is installed, else 0
        params.put("fb", String.valueOf(PackageUtils.isInstalled(Globals.getInstance(), "com.facebook.katana") ? 1 : 0));

        params.put("ver", "1");

        addCommonParams(params);
    }
}
