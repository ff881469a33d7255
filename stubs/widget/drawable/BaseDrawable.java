// Stand-in for the maker's widget.drawable.BaseDrawable (also imported as w.drawable.BaseDrawable / ui.drawable.BaseDrawable): so far a plain class that callers can create; its called members are still to come.
package widget.drawable;

public class BaseDrawable {
}
