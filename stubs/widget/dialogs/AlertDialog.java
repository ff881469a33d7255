// Stand-in for the maker's widget.dialogs.AlertDialog (also imported as w.dialogs.AlertDialog / ui.dialogs.AlertDialog): TODO
package widget.dialogs;

public class AlertDialog {
}
