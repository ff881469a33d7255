// Stand-in for the maker's widget.MultiColorView (also imported as w.MultiColorView / ui.MultiColorView): so far a plain View that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MultiColorView extends View {
    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
