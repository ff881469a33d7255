// Stand-in for the maker's widget.LoadingCircleView (also imported as w.LoadingCircleView / ui.LoadingCircleView): TODO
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
