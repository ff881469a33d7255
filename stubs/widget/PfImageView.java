// Stand-in for the maker's widget.PfImageView (also imported as w.PfImageView / ui.PfImageView): so far a plain ImageView that callers can create; its called members are still to come.
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PfImageView extends ImageView {
    public PfImageView(Context context) {
        super(context);
    }

    public PfImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
