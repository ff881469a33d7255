// Stand-in for the maker's ycl.livecore.pages.live.ProductPanelListener: the screen that shows the
// purchase sheet of a live stream's products.
package ycl.livecore.pages.live;

import android.os.Bundle;

public interface ProductPanelListener {
    void setupPurchaseDialog(Bundle bundle);
}
