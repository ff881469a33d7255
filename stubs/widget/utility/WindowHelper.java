// Stand-in for the maker's widget.utility.WindowHelper (also imported as w.utility.WindowHelper / ui.utility.WindowHelper): TODO
package widget.utility;

public class WindowHelper {
}
