// Stand-in for the maker's widget.AutoResizeTextView (also imported as w.AutoResizeTextView / ui.AutoResizeTextView): so far a plain TextView that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
