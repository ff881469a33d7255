// Stand-in for the maker's widget.dialogs.BusyIndicatorDialog (also imported as w.dialogs.BusyIndicatorDialog / ui.dialogs.BusyIndicatorDialog): TODO
package widget.dialogs;

public class BusyIndicatorDialog {
}
