// Stand-in for the maker's widget.TintableImageView (also imported as w.TintableImageView / ui.TintableImageView):
// an ImageView tinted by a ColorStateList, so the tint follows its state (pressed, selected, disabled...).
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** null clears the tint. */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        if (tint == null) {
            clearColorFilter();
        }
        refreshTint();
    }

    /** Applies the tint's colour for the current state again (e.g. after a new drawable). */
    public void refreshTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }

    public void clearTint() {
        tint = null;
        clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        refreshTint();
    }
}
