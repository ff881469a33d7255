// Stand-in for the maker's widget.paging.PagingUtils: an ordered list of keys whose items a loader fetches a page at a
// time on first use and keeps; the callback (the adapter that shows them) is told when a page has come in.
package widget.paging;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class PagingUtils<K, V> {
    /** Loads the items of some keys; keys it cannot load are left out of the map. */
    public interface Loader<K, V> {
        Single<Map<K, V>> load(List<K> keys);
    }

    /** Met by every RecyclerView adapter. */
    public interface Callback<V> {
        void notifyDataSetChanged();
    }

    private static final int PAGE_SIZE = 20;

    private final List<K> keys;
    private final Map<K, V> items = new HashMap<>();
    private final Set<Integer> pagesLoading = new HashSet<>();
    private Loader<K, V> loader;
    private Callback<V> callback;

    public PagingUtils(List<K> keys, Loader<K, V> loader) {
        this.keys = new ArrayList<>(keys);
        this.loader = loader;
    }

    public void setLoader(Loader<K, V> loader) {
        this.loader = loader;
    }

    /** The callback is told at once too: it shows the keys' rows (their items load as the rows are bound). */
    public void setCallback(Callback<V> callback) {
        this.callback = callback;
        if (callback != null) {
            callback.notifyDataSetChanged();
        }
    }

    public int size() {
        return keys.size();
    }

    public List<K> getKeys() {
        return keys;
    }

    /** The item at this position, or absent while its page is still loading (the load starts here). */
    public Optional<V> getItem(int position) {
        V item = items.get(keys.get(position));
        if (item == null) {
            loadPage(position / PAGE_SIZE);
        }
        return Optional.fromNullable(item);
    }

    private void loadPage(final int page) {
        if (loader == null || !pagesLoading.add(page)) {
            return;
        }
        List<K> pageKeys = new ArrayList<>(keys.subList(page * PAGE_SIZE, Math.min(keys.size(), (page + 1) * PAGE_SIZE)));
        loader.load(pageKeys)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    items.putAll(loaded);
                    if (callback != null) {
                        callback.notifyDataSetChanged();
                    }
                }, error -> pagesLoading.remove(page));
    }

    public boolean remove(K key) {
        items.remove(key);
        boolean removed = keys.remove(key);
        pagesLoading.clear();
        return removed;
    }

    public void clear() {
        keys.clear();
        items.clear();
        pagesLoading.clear();
    }
}
