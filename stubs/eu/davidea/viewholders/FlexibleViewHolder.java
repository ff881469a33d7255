// Stand-in for FlexibleAdapter 5.0 (eu.davidea.viewholders.FlexibleViewHolder; support-library flavour, not
// served): a holder that reports clicks on its view to the adapter's item click listener.
package eu.davidea.viewholders;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        mAdapter = adapter;
        view.setOnClickListener(this);
    }

    /** The view the holder shows its item in. */
    public View getContentView() {
        return itemView;
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null) {
            mAdapter.mItemClickListener.onItemClick(view, position);
        }
    }

    /** Adds the animators that the adapter plays when this row first scrolls in. */
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
    }
}
