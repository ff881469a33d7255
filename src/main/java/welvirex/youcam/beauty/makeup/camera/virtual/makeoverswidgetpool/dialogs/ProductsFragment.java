/*
 * Builds a vertical list of a look's store products from the fragment arguments, and lets each
 * row's button pass its product to whichever buy target the host set. onCreateView parses the look
 * JSON, toggles the header and the empty-state view, and attaches a ProductAdapter whose rows are
 * filled from the parsed products. ProductHolder only caches each row's child views. A tap calls
 * buy, which prefers the shopping cart widget and falls back to the SkuAction, so a setter must
 * have run before the tap for it to do anything. onHide resets the scroll position.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * The store products of a look, in a list that slides up over the live or call screen. Arguments:
 * KEY_LOOK_INFO (the look's QueryProductByLookResponse as JSON), KEY_IS_BA (the beauty advisor's
 * own view: no buy buttons), KEY_SHOW_LOOK_SECTION (a header over the list). A product's button puts
 * it in the shopping cart, or, without a cart, opens it through the screen's SkuAction.
 */
public class ProductsFragment extends Fragment {
    /**
     * Set by the host; when non-null it takes priority over skuAction in buy.
     */
    private ShoppingCartWidget shoppingCartWidget;
    private SkuAction skuAction;
    /**
     * Kept after onCreateView so onHide can scroll it; stays null until the view is created.
     */
    private RecyclerView productList;

    public void setShoppingCartWidget(ShoppingCartWidget shoppingCartWidget) {
        this.shoppingCartWidget = shoppingCartWidget;
    }

    public void setSkuAction(SkuAction skuAction) {
        this.skuAction = skuAction;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        // A fragment created without arguments gets an empty Bundle, so every key below reads as
        // null or false: no header, and buy buttons shown.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        QueryProductByLookResponse look = Model.parse(QueryProductByLookResponse.class, args.getString("KEY_LOOK_INFO"));
        // With no parsed look the list is empty, which shows the empty-state view below.
        List<QueryProductBySkuResponse> products = look != null ? look.productRefs : new ArrayList<>();
        view.findViewById(R.id.productsLookSection).setVisibility(args.getBoolean("KEY_SHOW_LOOK_SECTION") ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.productsEmpty).setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        productList = view.findViewById(R.id.productsList);
        productList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The buy flag is the inverse of KEY_IS_BA; a missing key reads false, so buttons are
        // shown by default.
        productList.setAdapter(new ProductAdapter(products, !args.getBoolean("KEY_IS_BA")));
        return view;
    }

    /** The list slides away: it starts from its first product when shown again. */
    public void onHide() {
        // Guards a call that comes before onCreateView.
        if (productList != null) {
            productList.scrollToPosition(0);
        }
    }

    /**
     * Only one target gets the product; if neither setter was called, the tap does nothing.
     */
    private void buy(QueryProductBySkuResponse product) {
        if (shoppingCartWidget != null) {
            shoppingCartWidget.addProduct(product.productId);
        } else if (skuAction != null) {
            // Wraps the product with its SKU guid and item guid so the action can open it.
            skuAction.openCart(getActivity(), new SkuUnit2.SkuItem<>(new SkuMetadata(product.skuGuid), product.skuItemGuid, product));
        }
    }

    /**
     * Keeps the list given at construction and never changes it, so the row count is fixed for the
     * adapter's life.
     */
    private final class ProductAdapter extends RecyclerView.Adapter<ProductHolder> {
        private final List<QueryProductBySkuResponse> products;
        private final boolean buyable;

        ProductAdapter(List<QueryProductBySkuResponse> products, boolean buyable) {
            this.products = products;
            this.buyable = buyable;
        }

        @NonNull
        @Override
        public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ProductHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_products_fragment, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
            // Final so the click lambda captures this row's product; a recycled holder gets a new
            // listener on every bind.
            final QueryProductBySkuResponse product = products.get(position);
            holder.brand.setText(product.brandName);
            holder.name.setText(product.productName);
            holder.price.setText(product.formattedSellingPrice);
            Glide.with(holder.image).load(product.imageUrl).into(holder.image);
            // Sold-out products keep a visible but disabled button labelled as sold out.
            holder.buy.setVisibility(buyable ? View.VISIBLE : View.GONE);
            holder.buy.setEnabled(!product.isSoldOut);
            holder.buy.setText(product.isSoldOut ? R.string.products_sold_out : R.string.products_buy);
            holder.buy.setOnClickListener(v -> buy(product));
        }

        @Override
        public int getItemCount() {
            return products.size();
        }
    }

    private static final class ProductHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView brand;
        final TextView name;
        final TextView price;
        final TextView buy;

        ProductHolder(View view) {
            super(view);
            image = view.findViewById(R.id.productImage);
            brand = view.findViewById(R.id.productBrand);
            name = view.findViewById(R.id.productName);
            price = view.findViewById(R.id.productPrice);
            buy = view.findViewById(R.id.productBuyButton);
        }
    }
}
