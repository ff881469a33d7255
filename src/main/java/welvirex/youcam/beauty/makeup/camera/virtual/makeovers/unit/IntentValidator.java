/*
 * Decides whether an incoming intent carries something to act on: a download category id extra, or
 * a data URI that ActionUrlHelper accepts as an action URL.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ActionUrlHelper;

public class IntentValidator {
    public IntentValidator() {
    }

    /**
     * Returns false, with a debug log under the caller's tag, for a null intent, for one with
     * neither extras nor data, and for one whose extras or data hold neither a category id nor an
     * action URL.
     */
    public static boolean isValid(Intent intent, String tag) {
        if (intent != null) {
            if (intent.getExtras() != null || intent.getData() != null) {
                if (!intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID") && !isActionUrl(intent)) {
                    Log.debug(tag, "[onNewIntent] intent didn't contain CategoryID");
                    return false;
                } else {
                    return true;
                }
            } else {
                Log.debug(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
                return false;
            }
        } else {
            Log.debug(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }
    }

    /**
     * Extras alone never qualify here; the data URI, read as a string, must itself be an action
     * URL.
     */
    private static boolean isActionUrl(Intent intent) {
        Uri data;
        return (data = intent.getData()) != null && ActionUrlHelper.isActionUrl(data.toString());
    }
}
