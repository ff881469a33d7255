// Stand-in for the maker's widget.BarrierView (also imported as w.BarrierView / ui.BarrierView): TODO
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BarrierView extends View {
    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
