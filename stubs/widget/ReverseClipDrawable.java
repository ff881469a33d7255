// Stand-in for the maker's widget.ReverseClipDrawable (also imported as w.ReverseClipDrawable / ui.ReverseClipDrawable): so far a plain class that callers can create; its called members are still to come.
package widget;

public class ReverseClipDrawable {
}
