// Stand-in for the maker's widget.PreferenceView (also imported as w.PreferenceView / ui.PreferenceView): so far a plain FrameLayout that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreferenceView extends FrameLayout {
    public PreferenceView(Context context) {
        super(context);
    }

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
