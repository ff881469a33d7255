// Stand-in for the maker's widget.LoadingCircleView (also imported as w.LoadingCircleView / ui.LoadingCircleView): so far a plain View that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LoadingCircleView extends View {
    public LoadingCircleView(Context context) {
        super(context);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
