// Stand-in for the maker's widget.dialogs.OnBackPressedListener (also imported as w.dialogs.OnBackPressedListener / ui.dialogs.OnBackPressedListener): TODO
package widget.dialogs;

public interface OnBackPressedListener {
}
