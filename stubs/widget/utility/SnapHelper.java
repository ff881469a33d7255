// Stand-in for the maker's widget.utility.SnapHelper (also imported as w.utility.SnapHelper / ui.utility.SnapHelper): TODO
package widget.utility;

public class SnapHelper {
}
