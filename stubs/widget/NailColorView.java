// Stand-in for the maker's widget.NailColorView (also imported as w.NailColorView / ui.NailColorView): so far a plain View that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NailColorView extends View {
    public NailColorView(Context context) {
        super(context);
    }

    public NailColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
