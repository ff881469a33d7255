// Stand-in for the maker's widget.HalfColorDrawable (also imported as w.HalfColorDrawable / ui.HalfColorDrawable): TODO
package widget;

public class HalfColorDrawable {
}
