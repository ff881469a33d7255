// Stand-in for the maker's com.cyberlink.beautycircle.utility.ShareUtils: shares through the system's
// app chooser.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;

public final class ShareUtils {

    private ShareUtils() {
    }

    public static void startShare(Activity activity, Intent intent) {
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
