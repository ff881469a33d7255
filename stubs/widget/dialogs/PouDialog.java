// Stand-in for the maker's widget.dialogs.PouDialog (also imported as w.dialogs.PouDialog / ui.dialogs.PouDialog): TODO
package widget.dialogs;

public class PouDialog {
}
