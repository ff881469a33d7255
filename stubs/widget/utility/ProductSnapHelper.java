// Stand-in for the maker's widget.utility.ProductSnapHelper (also w.utility.SnapHelper): snaps a RecyclerView's
// items to the centre.
package widget.utility;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;

public class ProductSnapHelper extends LinearSnapHelper {
    /** Attaches to the list, or detaches with null. */
    public void attach(RecyclerView view) {
        attachToRecyclerView(view);
    }
}
