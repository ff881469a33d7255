// Stand-in for the maker's widget.drawable.BaseDrawable (also imported as w.drawable.BaseDrawable / ui.drawable.BaseDrawable): TODO
package widget.drawable;

public class BaseDrawable {
}
