package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.wigpreviewview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The wig preview over the photo (WigPanel): takes the touches that move the wig, and holds the
 * delete of the wig in use.
 */
public class WigView extends ImageView {

    /** The delete button of the preview. */
    public interface DeleteClickListener {
        void onDeleteClick();

        boolean canDelete();
    }

    /** The touches on the preview (the panel applies the wig when a drag ends). */
    public interface TouchListener extends View.OnTouchListener {
    }

    private DeleteClickListener deleteClickListener;
    private ImageViewer imageViewer;

    public WigView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDeleteClickListener(DeleteClickListener listener) {
        deleteClickListener = listener;
    }

    /** The photo viewer the preview lies over. */
    public void setImageViewer(ImageViewer viewer) {
        imageViewer = viewer;
    }

    /** Lets go of the viewer and the shown wig. */
    public void release() {
        imageViewer = null;
        setImageDrawable(null);
    }
}
