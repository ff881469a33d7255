// Stand-in for the maker's widget.TextLoopView (also imported as w.TextLoopView / ui.TextLoopView): so far a plain TextView that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextLoopView extends TextView {
    public TextLoopView(Context context) {
        super(context);
    }

    public TextLoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
