// Stand-in for the maker's com.cyberlink.beautycircle.utility.ShoppingCartWidget: the cart button of
// the shop with its item count. Products go to the cart through NetworkStore (a cart kept in this
// process); no shop server can be had here, so a checkout fails and no cart page opens.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.perfectcorp.model.network.store.AddProductResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartWidget {

    public enum SourceType { UNDEFINE }

    public enum AffiliateType { ONE_ON_ONE_DURING_CALL, ONE_ON_ONE_RECENT_CALL }

    public static final class ShoppingCartBuilder {
        private final Activity activity;
        private final View entrance;
        private TextView indicator;
        private View.OnClickListener onClickListener;
        private FutureCallback<String> checkoutCallback;
        private SourceType sourceType = SourceType.UNDEFINE;
        private AffiliateType affiliateType;
        private String meetingId;

        public ShoppingCartBuilder(Activity activity, View entrance) {
            this.activity = activity;
            this.entrance = entrance;
        }

        public ShoppingCartBuilder setIndicator(TextView indicator) {
            this.indicator = indicator;
            return this;
        }

        public ShoppingCartBuilder setOnClickListener(View.OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public ShoppingCartBuilder setCheckoutCallback(FutureCallback<String> callback) {
            this.checkoutCallback = callback;
            return this;
        }

        public ShoppingCartBuilder setSourceType(SourceType type) {
            this.sourceType = type;
            return this;
        }

        public ShoppingCartBuilder setAffiliateType(AffiliateType type) {
            this.affiliateType = type;
            return this;
        }

        public ShoppingCartBuilder setMeetingId(String id) {
            this.meetingId = id;
            return this;
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }
    }

    private final ShoppingCartBuilder settings;
    private final CartManager cartManager = new CartManager();
    private final List<String> items = new ArrayList<>();
    private String pendingProduct;
    private long baId = -1;

    private ShoppingCartWidget(ShoppingCartBuilder builder) {
        settings = builder;
        if (builder.entrance != null) {
            builder.entrance.setOnClickListener(v -> {
                if (settings.onClickListener != null) {
                    settings.onClickListener.onClick(v);
                }
                checkout();
            });
        }
        refresh();
    }

    /** There is no shop server to check out with: the checkout callback is told it failed. */
    private void checkout() {
        if (settings.checkoutCallback != null) {
            Futures.addCallback(Futures.immediateFailedFuture(new IOException("no shop server")),
                    settings.checkoutCallback, MoreExecutors.directExecutor());
        }
    }

    public Long getCartId() {
        String id = cartManager.getCartId();
        return id == null ? null : Long.valueOf(id);
    }

    public CartManager getCartManager() {
        return cartManager;
    }

    public synchronized List<String> getCartItems() {
        return new ArrayList<>(items);
    }

    public void setBaId(long id) {
        baId = id;
    }

    public synchronized void setPendingProduct(String productId) {
        pendingProduct = productId;
    }

    /** Adds the product to the cart and shows the new count. */
    public void addProduct(String productId) {
        Futures.addCallback(NetworkStore.INSTANCE.addProduct(productId, getCartId()), new FutureCallback<AddProductResponse>() {
            @Override
            public void onSuccess(AddProductResponse response) {
                synchronized (ShoppingCartWidget.this) {
                    items.add(productId);
                    if (productId.equals(pendingProduct)) {
                        pendingProduct = null;
                    }
                }
                updateCart(response.cartId, response.totalQuantity);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, MoreExecutors.directExecutor());
    }

    public void updateCart(String cartId, int totalQuantity) {
        cartManager.update(cartId, totalQuantity);
        refresh();
    }

    /** Shows the item count on the indicator, hidden when the cart is empty. */
    public void refresh() {
        TextView indicator = settings.indicator;
        if (indicator == null) {
            return;
        }
        CartManager.CheckoutInfo info = cartManager.getCheckoutInfo();
        int count = info == null ? 0 : info.getItemCount();
        indicator.setText(String.valueOf(count));
        indicator.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void release() {
        if (settings.entrance != null) {
            settings.entrance.setOnClickListener(null);
        }
    }

    /** Opens the checkout page that the link names. */
    public static void openCheckoutCart(Activity activity, String link, int from, long brandId, String title) {
        if (link != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    /** The cart page is the shop server's, which can't be had here: nothing opens. */
    public static void openShoppingCart(Activity activity, String cartId, int from, long brandId, String title) {
    }
}
