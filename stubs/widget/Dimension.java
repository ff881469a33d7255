// Stand-in for the maker's widget.Dimension (also imported as w.Dimension / ui.Dimension): TODO
package widget;

public class Dimension {
}
