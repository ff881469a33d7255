// Stand-in for the maker's widget.paging.PagingUtils (also imported as w.paging.PagingUtils / ui.paging.PagingUtils): so far a plain class that callers can create; its called members are still to come.
package widget.paging;

public interface PagingUtils {
}
