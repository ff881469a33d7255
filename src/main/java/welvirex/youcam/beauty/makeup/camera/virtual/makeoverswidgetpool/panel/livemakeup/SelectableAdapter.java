/*
 * Base list adapter that holds the context and one selected position; subclasses supply the items
 * and the count used for the bounds check.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class SelectableAdapter extends BaseAdapter {
    final Context context;
    /**
     * Starts at 0, the int default, until setSelectedPosition is called.
     */
    private int selectedPosition;

    public SelectableAdapter(Context context) {
        this.context = context;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    // a position outside the list clears the selection to -1
    public void setSelectedPosition(int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= getCount()) {
            selectedIndex = -1;
        }
        selectedPosition = selectedIndex;
    }
}
