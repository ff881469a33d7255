// Stand-in for the maker's widget.RoundedColorLayout (also imported as w.RoundedColorLayout / ui.RoundedColorLayout):
// a FrameLayout whose background is a rounded rectangle of one colour.
package widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedColorLayout extends FrameLayout {
    private final GradientDrawable background = new GradientDrawable();

    public RoundedColorLayout(Context context) {
        this(context, null);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setBackground(background);
    }

    public void setColor(int color) {
        background.setColor(color);
    }
}
