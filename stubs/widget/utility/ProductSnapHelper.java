// Stand-in for the maker's widget.utility.ProductSnapHelper (also imported as w.utility.ProductSnapHelper / ui.utility.ProductSnapHelper): TODO
package widget.utility;

public class ProductSnapHelper {
}
