package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Recycler adapter whose view types are factories (usually enum constants, ordinal = view type),
 * which dispatches item clicks and long clicks to per-view-type trigger listeners and keeps one
 * selected position (-1 when none), or several (setSelectedPositions: the first is the selected one).
 */
public abstract class ItemEventAdapter<VH extends ItemEventAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private final Activity activity;
    private final List<ViewTypeFactory<VH>> viewTypeFactories;
    private final SparseArray<OnTriggerListener> clickListeners = new SparseArray<>();
    private final SparseArray<OnTriggerListener> longClickListeners = new SparseArray<>();
    /** Listeners for clicks on the selected item, by view type, in place of the view type's own. */
    private final SparseArray<OnTriggerListener> activeClickListeners = new SparseArray<>();
    private OnTriggerListener defaultClickListener;
    private OnTriggerListener itemTouchListener;
    private OnTriggerListener itemReleaseListener;
    private OnTriggerListener deleteListener;
    private boolean editMode;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final Set<Integer> alsoSelected = new TreeSet<>();

    protected ItemEventAdapter(Activity activity, List<? extends ViewTypeFactory<VH>> viewTypeFactories) {
        this.activity = activity;
        this.viewTypeFactories = new ArrayList<>(viewTypeFactories);
    }

    public final Activity getActivity() {
        return activity;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final VH holder = viewTypeFactories.get(viewType).createViewHolder(LayoutInflater.from(activity), parent);
        ((BaseViewHolder) holder).adapter = this;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ((BaseViewHolder) holder).adapter = this;
        holder.setItemSelected(isSelectedPosition(position));
    }

    public final void setOnTriggerListener(int viewType, OnTriggerListener listener) {
        clickListeners.put(viewType, listener);
    }

    /** Listener for clicks on view types that have none of their own. */
    public final void setOnTriggerListener(OnTriggerListener listener) {
        defaultClickListener = listener;
    }

    /** Listener for clicks on the selected item of the view type, in place of the view type's own. */
    public final void setOnActiveTriggerListener(int viewType, OnTriggerListener listener) {
        activeClickListeners.put(viewType, listener);
    }

    /** The listener a click on the holder goes to in place of the view type's own, or null. */
    protected OnTriggerListener getSpecialListener(BaseViewHolder holder) {
        return isSelectedPosition(holder.getItemPosition()) ? activeClickListeners.get(holder.getItemViewType()) : null;
    }

    /** Redraws the rows at the positions. */
    public final void refreshPositions(java.util.Collection<Integer> positions) {
        for (int position : positions) {
            notifyItemChanged(position);
        }
    }

    public final void setOnLongClickListener(int viewType, OnTriggerListener listener) {
        longClickListeners.put(viewType, listener);
    }

    /** Told when a finger goes down on a row, and when it is lifted. */
    public final void setOnItemTouchListener(OnTriggerListener listener) {
        itemTouchListener = listener;
    }

    public final void setOnItemReleaseListener(OnTriggerListener listener) {
        itemReleaseListener = listener;
    }

    /** In edit mode a tap on a row goes to this listener, which deletes the row's item. */
    public final void setOnDeleteListener(OnTriggerListener listener) {
        deleteListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public final void enterEditMode() {
        setEditMode(true);
    }

    public final void exitEditMode() {
        setEditMode(false);
    }

    private void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Selects the position (out of range clears the selection), rebinds both rows; true if it changed. */
    public boolean setSelectedPosition(int position) {
        final int old = selectedPosition;
        selectedPosition = position >= 0 && position < getItemCount() ? position : RecyclerView.NO_POSITION;
        for (int other : alsoSelected) {
            notifyItemChanged(other);
        }
        alsoSelected.clear();
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
        return old != selectedPosition;
    }

    /** Selects several rows together (such as a pair of rows); the first one is the selected position. */
    public final void setSelectedPositions(Collection<Integer> positions) {
        setSelectedPosition(positions.isEmpty() ? RecyclerView.NO_POSITION : positions.iterator().next());
        for (int position : positions) {
            addSelectedPosition(position);
        }
    }

    /** Adds the row to the selection; with none yet, it becomes the selected position. */
    public final void addSelectedPosition(int position) {
        if (!hasSelection()) {
            setSelectedPosition(position);
        } else if (isValidPosition(position) && position != selectedPosition && alsoSelected.add(position)) {
            notifyItemChanged(position);
        }
    }

    /** Takes the row out of the selection; the next selected row, if any, becomes the selected position. */
    public final void removeSelectedPosition(int position) {
        if (position == selectedPosition) {
            final List<Integer> others = new ArrayList<>(alsoSelected);
            setSelectedPositions(others);
        } else if (alsoSelected.remove(position)) {
            notifyItemChanged(position);
        }
    }

    public final int getSelectedCount() {
        return getSelectedPositions().size();
    }

    public final boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public final boolean isSelectedPosition(int position) {
        return position != RecyclerView.NO_POSITION && (position == selectedPosition || alsoSelected.contains(position));
    }

    public final boolean hasSelection() {
        return selectedPosition != RecyclerView.NO_POSITION;
    }

    /** The selected positions: empty when none. */
    public final Set<Integer> getSelectedPositions() {
        final Set<Integer> positions = new TreeSet<>(alsoSelected);
        if (hasSelection()) {
            positions.add(selectedPosition);
        }
        return positions;
    }

    public final void clearSelection() {
        setSelectedPosition(RecyclerView.NO_POSITION);
    }

    public final void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    private boolean trigger(SparseArray<OnTriggerListener> listeners, OnTriggerListener fallback, BaseViewHolder holder) {
        final OnTriggerListener special = listeners == clickListeners ? getSpecialListener(holder) : null;
        if (special != null) {
            return special.onTrigger(holder);
        }
        final OnTriggerListener listener = listeners.get(holder.getItemViewType(), fallback);
        return listener != null && listener.onTrigger(holder);
    }

    public static OnTriggerListener orNoOp(OnTriggerListener listener) {
        return listener != null ? listener : OnTriggerListener.NO_OP;
    }

    public static boolean isNoOp(OnTriggerListener listener) {
        return listener == null || listener == OnTriggerListener.NO_OP;
    }

    /** Offers the holder to each listener in turn; true once one consumes it. */
    public static boolean dispatch(BaseViewHolder holder, OnTriggerListener[] listeners) {
        for (OnTriggerListener listener : listeners) {
            if (listener != null && listener.onTrigger(holder)) {
                return true;
            }
        }
        return false;
    }

    public interface ViewTypeFactory<VH extends RecyclerView.ViewHolder> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    public interface OnTriggerListener {
        OnTriggerListener NO_OP = holder -> false;

        boolean onTrigger(BaseViewHolder holder);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        ItemEventAdapter<?> adapter;

        public BaseViewHolder(View itemView) {
            this(itemView, true);
        }

        /** A row made with {@code clickable} false takes no clicks (an information row). */
        public BaseViewHolder(View itemView, boolean clickable) {
            super(itemView);
            if (clickable) {
                itemView.setOnClickListener(wrapClickListener(v -> onItemClick()));
                itemView.setOnLongClickListener(v -> onItemLongClick());
                itemView.setOnTouchListener((v, event) -> onItemTouch(event));
            }
        }

        public final int getItemPosition() {
            return getAdapterPosition();
        }

        @SuppressWarnings("unchecked")
        public final <V extends View> V findView(int id) {
            return (V) itemView.findViewById(id);
        }

        /** Ignores clicks while the holder is not bound to a position. */
        protected final View.OnClickListener wrapClickListener(View.OnClickListener listener) {
            return v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onClick(v);
                }
            };
        }

        protected boolean onItemClick() {
            if (adapter != null && adapter.editMode && adapter.deleteListener != null) {
                return adapter.deleteListener.onTrigger(this);
            }
            return adapter != null && adapter.trigger(adapter.clickListeners, adapter.defaultClickListener, this);
        }

        /** Hands touch down and release to the adapter's listeners; the touch goes on to the click. */
        private boolean onItemTouch(MotionEvent event) {
            if (adapter == null || getAdapterPosition() == RecyclerView.NO_POSITION) {
                return false;
            }
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && adapter.itemTouchListener != null) {
                adapter.itemTouchListener.onTrigger(this);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && adapter.itemReleaseListener != null) {
                adapter.itemReleaseListener.onTrigger(this);
            }
            return false;
        }

        protected boolean onItemLongClick() {
            return adapter != null && adapter.trigger(adapter.longClickListeners, null, this);
        }

        public void setItemSelected(boolean selected) {
            itemView.setSelected(selected);
        }
    }
}
