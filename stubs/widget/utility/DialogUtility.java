// Stand-in for the maker's widget.utility.DialogUtility (also imported as w.utility.DialogUtility / ui.utility.DialogUtility): TODO
package widget.utility;

public class DialogUtility {
}
