// Stand-in for the maker's com.cyberlink.beautycircle.utility.DialogUtils: the community's dialogs.
// The toast view is shown for a moment; the sign-in options need the sign-in service, which can't be
// had here, so none are shown.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public final class DialogUtils {

    private static final long TOAST_MILLIS = 2000;

    private DialogUtils() {
    }

    /** Shows the toast view, then hides it again. */
    public static void showCustomToast(TextView toast) {
        toast.setVisibility(View.VISIBLE);
        toast.postDelayed(() -> toast.setVisibility(View.GONE), TOAST_MILLIS);
    }

    public static void showMoreLoginOptions(Activity activity, boolean oneToOne) {
    }
}
