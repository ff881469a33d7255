// Stand-in for the maker's widget.IndicatorView (also imported as w.IndicatorView / ui.IndicatorView): so far a plain View that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {
    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
