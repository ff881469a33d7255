// Stand-in for the maker's widget.IndicatorView (also imported as w.IndicatorView / ui.IndicatorView): TODO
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
