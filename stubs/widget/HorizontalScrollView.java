// Stand-in for the maker's widget.HorizontalScrollView (also imported as w.HorizontalScrollView / ui.HorizontalScrollView): TODO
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
