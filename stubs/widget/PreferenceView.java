// Stand-in for the maker's widget.PreferenceView (also imported as w.PreferenceView / ui.PreferenceView): TODO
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
