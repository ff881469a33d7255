// Stand-in for the maker's widget.ScrollView (also imported as w.ScrollView / ui.ScrollView): TODO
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
