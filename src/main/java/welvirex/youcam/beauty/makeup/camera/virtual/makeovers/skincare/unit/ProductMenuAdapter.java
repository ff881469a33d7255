/*
 * A RecyclerView adapter that copies the given products into its own list and binds each row's
 * name, price and picture. Price and action button are shown only when the adapter is expanded.
 * One selected position is tracked and drawn as the row's selected state. A tap on a row goes to
 * the click listener, a tap on its button goes to the select listener, and both receive the row's
 * position as read at tap time.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

/**
 * The row of suggested products: pictures and names, and in the expanded (detail) form also the
 * price and a button to the product's store or page, with one product selected.
 */
public class ProductMenuAdapter extends RecyclerView.Adapter<ProductMenuAdapter.ViewHolder> {
    public interface OnProductClickListener {
        /**
         * The position is holder.getAdapterPosition() at the moment of the tap, not the position
         * the row was bound at.
         */
        void onProductClick(int position);
    }

    /** The selected product's button. */
    public interface OnProductSelectListener {
        void onProductSelect(int position);
    }

    public static final class ProductItem {
        private final Product product;

        ProductItem(Product product) {
            this.product = product;
        }

        public Product getProduct() {
            return product;
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView price;
        final View action;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.product_image);
            name = view.findViewById(R.id.product_name);
            price = view.findViewById(R.id.product_price);
            action = view.findViewById(R.id.product_action);
        }
    }

    private final Activity activity;
    private final List<ProductItem> items = new ArrayList<>();
    private final boolean expanded;
    private final OnProductClickListener clickListener;
    private final OnProductSelectListener selectListener;
    /**
     * -1 means nothing is selected; getSelectedItem then returns null.
     */
    private int selectedPosition = -1;

    public ProductMenuAdapter(Activity activity, List<Product> products, boolean expanded, SkinCareDaily.Score score,
                              OnProductClickListener clickListener, OnProductSelectListener selectListener) {
        this.activity = activity;
        // The products are copied into items here, so later changes to the caller's list do not
        // reach the adapter.
        for (Product product : products) {
            items.add(new ProductItem(product));
        }
        this.expanded = expanded;
        this.clickListener = clickListener;
        this.selectListener = selectListener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public ProductItem getItem(int position) {
        // Any position outside the list, -1 included, gives null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public ProductItem getSelectedItem() {
        return getItem(selectedPosition);
    }

    /**
     * Both the previous row (when there was one) and the new row are rebound, so onBindViewHolder
     * moves the selected state from one row to the other.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin_care_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Product product = items.get(position).getProduct();
        holder.name.setText(product.getName());
        holder.price.setText(product.getPrice());
        // GONE rather than INVISIBLE, so the collapsed form takes no room for the price or the
        // button.
        holder.price.setVisibility(expanded ? View.VISIBLE : View.GONE);
        holder.action.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // This is set on every bind, because a recycled holder may carry the selected state of
        // another row.
        holder.itemView.setSelected(position == selectedPosition);
        // The listeners read the position when tapped, because the row may have moved since it was
        // bound.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onProductClick(holder.getAdapterPosition());
            }
        });
        holder.action.setOnClickListener(v -> {
            if (selectListener != null) {
                selectListener.onProductSelect(holder.getAdapterPosition());
            }
        });
        // Glide refuses to start a load for a destroyed activity, so a row bound after the screen
        // closes skips the load.
        if (product.getImageUrl() != null && !activity.isDestroyed()) {
            Glide.with(activity).load(product.getImageUrl()).into(holder.image);
        } else {
            // Clears the recycled view's old picture. Loading null into the view also replaces any
            // request still pending for it, so a slow load of the view's previous product cannot
            // land.
            holder.image.setImageDrawable(null);
            if (!activity.isDestroyed()) {
                Glide.with(activity).load((String) null).into(holder.image);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
