/*
 * Keeps a before and an after bitmap and shows one of them: the after image normally, the before
 * image while comparing. Each setter and compare call redraws through show, so images and compare
 * calls can arrive in any order.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a skin care result: the after image, or the before image while comparing.
 */
public class SkinCareCompareView extends ImageView {
    private Bitmap beforeImage;
    private Bitmap afterImage;
    /**
     * Picks which stored bitmap show puts up. It is false until startCompare.
     */
    private boolean comparing;

    public SkinCareCompareView(Context context) {
        super(context);
    }

    public SkinCareCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBeforeImage(Bitmap bitmap) {
        beforeImage = bitmap;
        show();
    }

    public void setAfterImage(Bitmap bitmap) {
        afterImage = bitmap;
        show();
    }

    public void startCompare() {
        comparing = true;
        show();
    }

    public void stopCompare() {
        comparing = false;
        show();
    }

    /** Leaves compare mode; the images stay. */
    public void reset() {
        stopCompare();
    }

    /** Drops both images. */
    public void clear() {
        beforeImage = null;
        afterImage = null;
        // Also drops compare mode, so the next setAfterImage shows at once.
        comparing = false;
        setImageDrawable(null);
    }

    /**
     * For example, after startCompare and then setAfterImage(b), the before image stays on screen,
     * and b appears on stopCompare.
     */
    private void show() {
        setImageBitmap(comparing ? beforeImage : afterImage);
    }
}
