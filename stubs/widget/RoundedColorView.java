// Stand-in for the maker's widget.RoundedColorView (also imported as w.RoundedColorView / ui.RoundedColorView): TODO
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
