// Stand-in for the maker's widget.utility.DialogUtility: stretches an attached dialog's window to the screen width.
package widget.utility;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

public final class DialogUtility {
    private DialogUtility() {
    }

    public static void onAttachedToWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
