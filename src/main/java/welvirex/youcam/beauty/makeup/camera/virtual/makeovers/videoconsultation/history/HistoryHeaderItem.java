/*
 * A FlexibleAdapter header item that can expand to show child items, such as history entries.
 * While it has no real children, its child list holds its own EmptyItem placeholder, which shows
 * the optional empty text. The header row shows the title and an arrow: the arrow is activated
 * while expanded and visible only when showArrow is set and real children exist. It starts
 * expanded and is not draggable or selectable. addChild takes the placeholder out when the first
 * real child arrives.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.history;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.CollectionUtils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IExpandable;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

public class HistoryHeaderItem extends AbstractFlexibleItem implements IExpandable, IHeader
{
    /**
     * Read whenever the placeholder binds; null or empty hides its text.
     */
    private String emptyText;
      private boolean expanded = false;
      private final String title;
      /**
       * Holds only the placeholder, only real children, or nothing after clearChildren or removing
       * the last child. It is non-null from the constructor on.
       */
      private List<AbstractFlexibleItem> children;
       private final boolean showArrow;

    @Override
    public void bindViewHolder(FlexibleAdapter a_, RecyclerView.ViewHolder holder, int position,
            List list)
    {
        // The holder must be the HeaderViewHolder made by createViewHolder, or this cast fails.
        bindHolder(a_, (HeaderViewHolder) holder, position, list);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View v,
            FlexibleAdapter a_)
    {
        return createHolder(v, a_);
    }

    private static class NoItemViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        TextView textView;

        NoItemViewHolder(View view, FlexibleAdapter a_) {
            super(view, a_);

            textView = view.findViewById(R.id.history_no_item_text);
        }
    }

    // Placeholder child shown while the header has no real children
    private class EmptyItem extends AbstractFlexibleItem {

        @Override
        public void bindViewHolder(FlexibleAdapter a_, RecyclerView.ViewHolder holder,
                int position, List list)
        {
            bindHolder(a_, (NoItemViewHolder) holder, position, list);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View v, FlexibleAdapter a_)
        {
            return createHolder(v, a_);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_empty_item;
        }

        /**
         * Identity equality means contains(emptyItem) finds only this header's own placeholder,
         * never another header's.
         */
        public boolean equals(Object obj) {
            return this == obj;
        }

        public NoItemViewHolder createHolder(View v, FlexibleAdapter a_)
        {
            return new NoItemViewHolder(v, a_);
        }

        public void bindHolder(FlexibleAdapter a_, NoItemViewHolder holder,
                int position, List list)
        {
            if (!TextUtils.isEmpty(emptyText)) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(emptyText);
            }
            else {
                holder.textView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Field initializers run before the constructor body, so emptyItem already exists when
     * initChildren adds it.
     */
    private final EmptyItem emptyItem = new EmptyItem();

     HistoryHeaderItem(String title, boolean showArrow) {
            this.title = title;
            setDraggable(false);
            setExpanded(true);
            setSelectable(false);

            // The header starts with the placeholder as its only child.
            initChildren();

            this.showArrow = showArrow;
         }

    public HistoryHeaderItem(String title) {
        this(title, true);
    }

    public HeaderViewHolder createHolder(View v, FlexibleAdapter a_) {
      return new HeaderViewHolder(v, a_);
  }

    public void bindHolder(FlexibleAdapter a_, HeaderViewHolder holder, int position, List list) {
        holder.titleText.setText(title);
        if (showArrow) {
            holder.arrowView.setActivated(isExpanded());
            // With showArrow set, the arrow is still hidden while only the placeholder or no child
            // is present.
            holder.arrowView.setVisibility(hasVisibleChildren() ? View.VISIBLE : View.GONE);
        }
        else {
            holder.arrowView.setVisibility(View.GONE);
        }
    }

    public int getLayoutRes() {
        return R.layout.history_header_item;
    }

    @Override
    public boolean isExpanded() {
        return this.expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public List<AbstractFlexibleItem> getSubItems() {
        return this.children;
    }

    /**
     * Example: [emptyItem] gives false, [] gives false, and [row] gives true.
     */
    public final boolean hasVisibleChildren() {
        return !CollectionUtils.isEmpty((Collection) this.children) && !this.children.contains(this.emptyItem);
    }

    public boolean removeChild(AbstractFlexibleItem childItem) {
        // A null child returns false and leaves the list unchanged; otherwise the result is
        // whether it was found and removed.
        return childItem != null && this.children.remove(childItem);
    }

    /**
     * Identity equality keeps two headers with the same title distinct in the adapter.
     */
    @Override
        public boolean equals(Object obj) {
              return this == obj;
          }

    public void addChild(AbstractFlexibleItem childItem) {
        if (this.children == null) {
          this.children = new ArrayList<>();
            }
        else if (this.children.contains(this.emptyItem)) {
          removeChild(this.emptyItem);
            }

        this.children.add(childItem);
    }

    @Override
    public int getExpansionLevel() {
        // Level 0 makes this a top-level expandable.
        return 0;
    }

    static final class HeaderViewHolder extends eu.davidea.viewholders.ExpandableViewHolder
        {
        View headerView;
        TextView titleText;
        View arrowView;

        HeaderViewHolder(View view,
                FlexibleAdapter adapter) {
            super(view, adapter, true);

            headerView = view;
            titleText = view.findViewById(R.id.history_header_text);
            arrowView = view.findViewById(R.id.history_header_arrow);
        }

        @Override
            protected boolean isViewExpandableOnClick() {
              // Clicking the header both expands and collapses it.
              return true;
          }

          @Override
              protected boolean isViewCollapsibleOnClick() {
                return true;
            }

        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Each row fades in from 0.4 to full alpha, with the animator added for the adapter to
            // run.
            this.itemView.setAlpha(0.4F);
            Animator animator = ObjectAnimator.ofFloat(this.itemView, "alpha", 0.4F, 1.0F);
            animators.add(animator);
        }
        }

    /**
     * Called only from the constructor. The placeholder is added unless real children are already
     * present.
     */
    private void initChildren() {
        if (this.children == null) {
            this.children = new ArrayList<>();
            this.children.add(this.emptyItem);
        }
        else if (!hasVisibleChildren()) {
            this.children.add(this.emptyItem);
        }
    }

    /**
     * Unlike initChildren, this doesn't add the placeholder back, so no empty-text row appears,
     * and hasVisibleChildren reports false.
     */
    void clearChildren() {
       if (this.children == null) {
            this.children = new ArrayList<>();
        }
        else {
            this.children.clear();
        }
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }
}
