// Stand-in for the maker's widget.ScrollView (also imported as w.ScrollView / ui.ScrollView): so far a plain android.widget.ScrollView that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {
    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
