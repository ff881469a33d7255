// Stand-in for the maker's widget.ImageSize (also imported as w.ImageSize / ui.ImageSize): TODO
package widget;

public class ImageSize {
}
