// Stand-in for the maker's widget.dialogs.BusyContent (also imported as w.dialogs.BusyContent / ui.dialogs.BusyContent): TODO
package widget.dialogs;

public class BusyContent {
}
