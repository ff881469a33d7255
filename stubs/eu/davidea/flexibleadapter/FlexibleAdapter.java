// Stand-in for FlexibleAdapter 5.0 (eu.davidea.flexibleadapter.FlexibleAdapter; support-library flavour, not
// served: Maven Central has only the androidx 5.1.0). A RecyclerView adapter over a list of IFlexible items: view
// types are the items' layout resources, holders are created and bound through the items; item clicks, selection,
// expandable items, scrollable headers, endless loading and scroll-in animations of the holders.
package eu.davidea.flexibleadapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        boolean onItemClick(View view, int position);
    }

    public interface EndlessScrollListener {
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    /** Selection modes of setMode. */
    public static final int MODE_IDLE = 0, MODE_SINGLE = 1;

    protected final List<T> mItems = new ArrayList<>();
    private final List<T> scrollableHeaders = new ArrayList<>();
    private final SparseArray<T> itemsByViewType = new SparseArray<>();
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    public OnItemClickListener mItemClickListener;
    private EndlessScrollListener endlessScrollListener;
    private T progressItem;
    private RecyclerView recyclerView;
    private int mode = MODE_IDLE;
    private int endlessPage;
    private int lastAnimatedPosition = -1;
    private long animationInitialDelay;
    private boolean endlessLoading, loadingMoreAtStartUp, autoCollapseOnExpand, autoScrollOnExpand, recursiveCollapse;
    private boolean animateOnForwardScrolling, animateOnReverseScrolling, entryAnimationsDone;

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listener) {
        if (items != null) {
            addWithExpandedChildren(mItems, items);
        }
        addListener(listener);
    }

    /** Takes the listener interfaces that the object implements. */
    public FlexibleAdapter<T> addListener(Object listener) {
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof EndlessScrollListener) {
            endlessScrollListener = (EndlessScrollListener) listener;
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private void addWithExpandedChildren(List<T> into, List<? extends IFlexible> items) {
        for (IFlexible item : items) {
            into.add((T) item);
            if (item instanceof IExpandable && ((IExpandable) item).isExpanded() && ((IExpandable) item).getSubItems() != null) {
                addWithExpandedChildren(into, ((IExpandable) item).getSubItems());
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public final int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    public void updateDataSet(List<T> items) {
        updateDataSet(items, false);
    }

    /** Replaces the items below the scrollable headers (expanded items bring their sub items). */
    public void updateDataSet(List<T> items, boolean animate) {
        // The animate flag is ignored here: the list is rebuilt and notifyDataSetChanged is always
        // called. With animate true, the library instead sends the separate insertions, removals
        // and moves it computes between the old list and the new one.
        mItems.clear();
        mItems.addAll(scrollableHeaders);
        if (items != null) {
            addWithExpandedChildren(mItems, items);
        }
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        int viewType = item.getItemViewType();
        itemsByViewType.put(viewType, item);
        return viewType;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = itemsByViewType.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayoutRes(), parent, false);
        return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        T item = getItem(position);
        if (item != null) {
            item.bindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position, payloads);
        }
        animateView(holder, position);
        if (endlessScrollListener != null && progressItem != null && !endlessLoading
                && position == getItemCount() - 1 && item != progressItem) {
            loadMore(position);
        }
    }

    private void animateView(RecyclerView.ViewHolder holder, int position) {
        boolean forward = position > lastAnimatedPosition;
        if (!(holder instanceof FlexibleViewHolder) || !(forward ? animateOnForwardScrolling : animateOnReverseScrolling)) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        ((FlexibleViewHolder) holder).scrollAnimators(animators, position, forward);
        if (!animators.isEmpty()) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            set.setStartDelay(entryAnimationsDone ? 0L : animationInitialDelay);
            set.start();
            handler.post(() -> entryAnimationsDone = true);
        }
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
    }

    // ---- selection

    /** MODE_SINGLE keeps at most one position selected. */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_IDLE) {
            selectedPositions.clear();
        }
    }

    public boolean isSelectable(int position) {
        T item = getItem(position);
        return item != null && item.isSelectable();
    }

    public void toggleSelection(int position) {
        if (position < 0) {
            return;
        }
        boolean selected = selectedPositions.contains(position);
        if (mode == MODE_SINGLE) {
            selectedPositions.clear();
        }
        if (selected) {
            selectedPositions.remove(position);
        } else if (isSelectable(position)) {
            selectedPositions.add(position);
        }
    }

    public void clearSelection() {
        // Only the stored positions are dropped and no bound holder is notified. The library
        // instead notifies the selected items, so their views lose the selected look.
        selectedPositions.clear();
    }

    public int getSelectedItemCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    // ---- expandable items

    public FlexibleAdapter<T> setAutoCollapseOnExpand(boolean collapseOnExpand) {
        autoCollapseOnExpand = collapseOnExpand;
        return this;
    }

    public FlexibleAdapter<T> setAutoScrollOnExpand(boolean scrollOnExpand) {
        autoScrollOnExpand = scrollOnExpand;
        return this;
    }

    /** With recursive collapse, expanded sub items are collapsed with their parent. */
    public FlexibleAdapter<T> setRecursiveCollapse(boolean collapseSubLevels) {
        recursiveCollapse = collapseSubLevels;
        return this;
    }

    /** Items given expanded already show their sub items (see addWithExpandedChildren). */
    public FlexibleAdapter<T> expandItemsAtStartUp() {
        return this;
    }

    public boolean isExpanded(int position) {
        T item = getItem(position);
        return item instanceof IExpandable && ((IExpandable) item).isExpanded();
    }

    public int expand(T item) {
        return expand(getGlobalPositionOf(item));
    }

    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable) || ((IExpandable) item).isExpanded()) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        if (autoCollapseOnExpand) {
            for (int i = mItems.size() - 1; i >= 0; i--) {
                if (mItems.get(i) != item && isExpanded(i)) {
                    collapse(i);
                }
            }
            position = getGlobalPositionOf(item);
        }
        List<T> children = new ArrayList<>();
        expandable.setExpanded(true);
        addWithExpandedChildren(children, Collections.singletonList(item));
        children.remove(0);
        mItems.addAll(position + 1, children);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, children.size());
        if (autoScrollOnExpand && recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        }
        return children.size();
    }

    public int collapse(int position) {
        T item = getItem(position);
        if (!isExpanded(position)) {
            return 0;
        }
        int count = countShownChildren((IExpandable) item);
        for (int i = 0; i < count; i++) {
            T child = mItems.remove(position + 1);
            if (recursiveCollapse && child instanceof IExpandable) {
                ((IExpandable) child).setExpanded(false);
            }
        }
        ((IExpandable) item).setExpanded(false);
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }

    private int countShownChildren(IExpandable expandable) {
        int count = 0;
        for (Object child : expandable.getSubItems()) {
            count++;
            if (child instanceof IExpandable && ((IExpandable) child).isExpanded()) {
                count += countShownChildren((IExpandable) child);
            }
        }
        return count;
    }

    // ---- scrollable headers (kept at the top of the items)

    public final List<T> getScrollableHeaders() {
        return Collections.unmodifiableList(scrollableHeaders);
    }

    public final void addScrollableHeaderWithDelay(T headerItem, long delay, boolean scrollToPosition) {
        handler.postDelayed(() -> {
            if (headerItem == null || scrollableHeaders.contains(headerItem)) {
                return;
            }
            scrollableHeaders.add(headerItem);
            mItems.add(scrollableHeaders.size() - 1, headerItem);
            notifyItemInserted(scrollableHeaders.size() - 1);
            if (scrollToPosition && recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }, delay);
    }

    public final void removeAllScrollableHeaders() {
        int count = scrollableHeaders.size();
        mItems.removeAll(scrollableHeaders);
        scrollableHeaders.clear();
        notifyItemRangeRemoved(0, count);
    }

    /** Headers are ordinary items here: all of them are shown. */
    public FlexibleAdapter<T> showAllHeaders() {
        return this;
    }

    // ---- endless loading: a progress item is shown at the end while the listener loads the next page

    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        endlessScrollListener = listener;
        this.progressItem = progressItem;
        if (loadingMoreAtStartUp && listener != null) {
            handler.post(() -> loadMore(getItemCount() - 1));
        }
        return this;
    }

    public FlexibleAdapter<T> setLoadingMoreAtStartUp(boolean enable) {
        loadingMoreAtStartUp = enable;
        return this;
    }

    /** Only loading at the bottom is supported. */
    public void setTopEndless(boolean topEndless) {
    }

    private void loadMore(int lastPosition) {
        if (endlessLoading || progressItem == null) {
            return;
        }
        endlessLoading = true;
        handler.post(() -> {
            mItems.add(progressItem);
            notifyItemInserted(mItems.size() - 1);
            endlessScrollListener.onLoadMore(lastPosition, endlessPage);
        });
    }

    /** Ends a load: adds the new items, or with none stops loading more. */
    public void onLoadMoreComplete(List<T> newItems) {
        int progressPosition = mItems.indexOf(progressItem);
        if (progressPosition >= 0) {
            mItems.remove(progressPosition);
            notifyItemRemoved(progressPosition);
        }
        if (newItems == null || newItems.isEmpty()) {
            if (endlessScrollListener != null) {
                endlessScrollListener.noMoreLoad(0);
            }
            progressItem = null;
        } else {
            int start = mItems.size();
            mItems.addAll(newItems);
            notifyItemRangeInserted(start, newItems.size());
            endlessPage++;
        }
        endlessLoading = false;
    }

    // ---- settings of the animations and of filtering; this stand-in does not filter

    public FlexibleAdapter<T> setAnimationOnForwardScrolling(boolean enabled) {
        animateOnForwardScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        animateOnReverseScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationInitialDelay(long initialDelay) {
        animationInitialDelay = initialDelay;
        return this;
    }

    public FlexibleAdapter<T> setAnimateToLimit(int limit) {
        // The limit is ignored because updateDataSet never animates here. In the library, an
        // animated update of more items than this limit falls back to notifyDataSetChanged.
        return this;
    }

    public final FlexibleAdapter<T> setNotifyChangeOfUnfilteredItems(boolean notify) {
        // The flag is ignored because this stub never filters. In the library, this flag and
        // setNotifyMoveOfFilteredItems decide which change and move notifications are sent for
        // items while a filter runs.
        return this;
    }

    public final FlexibleAdapter<T> setNotifyMoveOfFilteredItems(boolean notify) {
        return this;
    }
}
