// Stand-in for the maker's widget.TwoColorGradientView (also imported as w.TwoColorGradientView / ui.TwoColorGradientView): TODO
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
