// Stand-in for the maker's widget.TwoColorGradientView (also imported as w.TwoColorGradientView / ui.TwoColorGradientView): so far a plain View that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TwoColorGradientView extends View {
    public TwoColorGradientView(Context context) {
        super(context);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
