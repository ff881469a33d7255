// Stand-in for the maker's widget.dialogs.BaseDialog (also imported as w.dialogs.BaseDialog / ui.dialogs.BaseDialog): TODO
package widget.dialogs;

public class BaseDialog {
}
