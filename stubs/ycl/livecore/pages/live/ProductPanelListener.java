// Stand-in for the maker's ycl.livecore.pages.live.ProductPanelListener.
package ycl.livecore.pages.live;

public class ProductPanelListener {
}
