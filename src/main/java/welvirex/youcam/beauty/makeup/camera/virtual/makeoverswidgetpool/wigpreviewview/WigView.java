package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview;

import android.content.Context;
import android.util.AttributeSet;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryView;

/**
 * The wig preview over the photo (WigPanel): the accessory panels' overlay view, which takes the
 * touches that move the wig and holds the delete of the wig in use.
 */
public class WigView extends AccessoryView {

    /** The delete button of the preview: canDelete is the overlay's isDeleteEnabled. */
    public interface DeleteClickListener extends OnDeleteClickListener {
        boolean canDelete();

        @Override
        default boolean isDeleteEnabled() {
            return canDelete();
        }
    }

    public WigView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
