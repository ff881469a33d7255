// Stand-in for the maker's widget.HorizontalScrollView (also imported as w.HorizontalScrollView / ui.HorizontalScrollView): so far a plain android.widget.HorizontalScrollView that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
