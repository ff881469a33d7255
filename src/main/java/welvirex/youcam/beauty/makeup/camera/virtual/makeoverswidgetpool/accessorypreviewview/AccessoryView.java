package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The view over the photo where an accessory panel's accessory is moved by touch: it hands its
 * touches to the panel's listener and offers the delete action while the panel allows it. The wig
 * panel's WigView is the same view.
 */
public class AccessoryView extends ImageView {

    /** The delete action of the shown accessory. */
    public interface OnDeleteClickListener {
        void onDeleteClick();

        boolean isDeleteEnabled();
    }

    /** The panel's touch handling: a finger lifted ends a move of the accessory. */
    public interface TouchListener extends View.OnTouchListener {
    }

    private OnDeleteClickListener onDeleteClickListener;
    private ImageViewer imageViewer;

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        onDeleteClickListener = listener;
    }

    /** The photo viewer whose image the accessory is placed on. */
    public void setImageViewer(ImageViewer viewer) {
        imageViewer = viewer;
    }

    /** Lets go of the photo viewer, the listeners and the shown image when the panel closes. */
    public void release() {
        imageViewer = null;
        onDeleteClickListener = null;
        setOnTouchListener(null);
        setImageDrawable(null);
    }
}
