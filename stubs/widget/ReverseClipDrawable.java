// Stand-in for the maker's widget.ReverseClipDrawable: the mirror of ClipDrawable. At level L (0..10000) it hides
// the first L/10000 of its drawable (from the left, or the top) and shows the rest.
package widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class ReverseClipDrawable extends DrawableWrapper {
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private static final int MAX_LEVEL = 10000;
    private final Orientation orientation;

    public ReverseClipDrawable(Drawable drawable, Orientation orientation) {
        super(drawable);
        this.orientation = orientation;
    }

    @Override
    protected boolean onLevelChange(int level) {
        super.onLevelChange(level);
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float hidden = getLevel() / (float) MAX_LEVEL;
        canvas.save();
        if (orientation == Orientation.HORIZONTAL) {
            canvas.clipRect(b.left + b.width() * hidden, b.top, b.right, b.bottom);
        } else {
            canvas.clipRect(b.left, b.top + b.height() * hidden, b.right, b.bottom);
        }
        super.draw(canvas);
        canvas.restore();
    }
}
