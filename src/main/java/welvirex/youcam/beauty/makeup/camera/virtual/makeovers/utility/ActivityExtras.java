/*
 * Reads a string extra from a Bundle or from an activity's launching Intent, returning the given
 * default when the bundle, intent or key is absent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityExtras {
    public static String getString(Bundle bundle, String name, String defaultValue) {
        return bundle != null ? bundle.getString(name, defaultValue) : defaultValue;
    }

    public static String getString(Activity activity, String name, String defaultValue) {
        Intent intent = activity.getIntent();
        // Intents without extras give a null bundle, which the Bundle overload turns into the
        // default.
        return intent != null ? getString(intent.getExtras(), name, defaultValue) : defaultValue;
    }
}
