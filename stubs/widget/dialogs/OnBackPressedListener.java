// Stand-in for the maker's widget.dialogs.OnBackPressedListener (also imported as w.dialogs): back-key hook of a
// busy overlay; true when it handled the key.
package widget.dialogs;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
