// Stand-in for the maker's widget.ReverseClipDrawable (also imported as w.ReverseClipDrawable / ui.ReverseClipDrawable): TODO
package widget;

public class ReverseClipDrawable {
}
