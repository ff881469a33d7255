// Stand-in for the maker's widget.dialogs.PouDialog (also imported as w.dialogs.PouDialog / ui.dialogs.PouDialog): so far a plain class that callers can create; its called members are still to come.
package widget.dialogs;

public class PouDialog {
}
