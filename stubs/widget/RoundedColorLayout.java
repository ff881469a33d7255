// Stand-in for the maker's widget.RoundedColorLayout (also imported as w.RoundedColorLayout / ui.RoundedColorLayout): so far a plain FrameLayout that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedColorLayout extends FrameLayout {
    public RoundedColorLayout(Context context) {
        super(context);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
