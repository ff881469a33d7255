// Stand-in for the maker's widget.dialogs.BaseDialog (also imported as w.dialogs): a Dialog of an activity that
// shows one layout.
package widget.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

public class BaseDialog extends Dialog {
    private final Activity activity;
    private final int layout;
    private View contentView;

    /** Over the activity's whole window (its views are placed in the window's coordinates), see-through where the layout paints nothing. */
    public BaseDialog(Activity activity, int layout) {
        this(activity, layout, android.R.style.Theme_Translucent_NoTitleBar);
    }

    public BaseDialog(Activity activity, int layout, int theme) {
        super(activity, theme);
        this.activity = activity;
        this.layout = layout;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated at once: subclasses look their views up from their constructors.
        if (layout != 0) {
            contentView = LayoutInflater.from(getContext()).inflate(layout, null);
            setContentView(contentView);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public View getContentView() {
        return contentView;
    }
}
