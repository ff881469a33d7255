// Stand-in for the maker's widget.paging.PagingUtils (also imported as w.paging.PagingUtils / ui.paging.PagingUtils): TODO
package widget.paging;

public interface PagingUtils {
}
