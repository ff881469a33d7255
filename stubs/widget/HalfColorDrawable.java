// Stand-in for the maker's widget.HalfColorDrawable (also imported as w.HalfColorDrawable / ui.HalfColorDrawable): so far a plain class that callers can create; its called members are still to come.
package widget;

public class HalfColorDrawable {
}
