/*
 * Reads the Intent stored under the SENDER_INTENT extra of an activity's launching intent. It
 * checks whether that Intent is present, checks whether it targets a given package, and builds a
 * new-task Intent aimed back at the same component.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import android.app.Activity;
import android.content.Intent;

public final class IntentSenderHelper
{
    /**
     * Requires a SENDER_INTENT extra with its component set, so check hasSenderIntent first.
     */
    public static Intent createReturnIntent(Activity activity) {
        Intent senderIntent = (Intent) activity.getIntent().getParcelableExtra("SENDER_INTENT");
        Intent returnIntent = new Intent();
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        returnIntent.setClassName(senderIntent.getComponent().getPackageName(), senderIntent.getComponent().getClassName());
        return returnIntent;
    }

    public static boolean hasSenderIntent(Activity activity) {
        return activity.getIntent().getParcelableExtra("SENDER_INTENT") != null;
    }

    public static boolean isSentByPackage(Activity activity, String pkgName) {
        Intent senderIntent = (Intent) activity.getIntent().getParcelableExtra("SENDER_INTENT");
        return senderIntent != null && pkgName.equals(senderIntent.getComponent().getPackageName());
    }
}
