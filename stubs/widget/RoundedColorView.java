// Stand-in for the maker's widget.RoundedColorView (also imported as w.RoundedColorView / ui.RoundedColorView): so far a plain View that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RoundedColorView extends View {
    public RoundedColorView(Context context) {
        super(context);
    }

    public RoundedColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
