// Stand-in for the maker's widget.TileScrollTouchListener (also imported as w.TileScrollTouchListener / ui.TileScrollTouchListener): TODO
package widget;

public class TileScrollTouchListener {
}
