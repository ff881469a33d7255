package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

/** Opens an app's page in the app store, to rate, upgrade or install it. */
public final class AppRatingHelper {

    private AppRatingHelper() {
    }

    /** This app's own page. */
    public static boolean openStore(Activity activity) {
        return openStore(activity, activity.getPackageName(), null, null);
    }

    /**
     * The page of the given package; from and source go along as the referrer. The store app is
     * asked first, the store's web page after. False when neither can be opened.
     */
    public static boolean openStore(Activity activity, String packageName, String from, String source) {
        String query = "id=" + packageName + (from == null ? "" : "&referrer=" + Uri.encode("utm_source=" + from + "&utm_medium=" + source));
        for (String page : new String[]{"market://details?", "https://play.google.com/store/apps/details?"}) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page + query)));
                return true;
            } catch (ActivityNotFoundException e) {
                Log.warn("AppRatingHelper", "no activity for ", page, e);
            }
        }
        return false;
    }
}
