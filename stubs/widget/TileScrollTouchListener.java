// Stand-in for the maker's widget.TileScrollTouchListener (also imported as w.TileScrollTouchListener / ui.TileScrollTouchListener): so far a plain class that callers can create; its called members are still to come.
package widget;

public class TileScrollTouchListener {
}
