// Stand-in for the maker's widget.BarrierView (also imported as w.BarrierView / ui.BarrierView): so far a plain View that callers can create; its called members are still to come.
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
