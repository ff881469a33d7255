// Stand-in for the maker's widget.TintableImageView (also imported as w.TintableImageView / ui.TintableImageView): TODO
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
