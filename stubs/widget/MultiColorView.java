// Stand-in for the maker's widget.MultiColorView (also imported as w.MultiColorView / ui.MultiColorView): TODO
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
