// Stand-in for the maker's widget.Resolution (also imported as w.Resolution / ui.Resolution): TODO
package widget;

public class Resolution {
}
