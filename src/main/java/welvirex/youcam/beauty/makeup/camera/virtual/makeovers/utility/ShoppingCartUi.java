/*
 * Static helpers for a shopping-cart screen: they move or hide a live panel, build a cart widget,
 * keep the cart badge in step with online state, show the product fragment and slide views in and
 * out from the bottom. No state is kept between calls, and each method works only on the views and
 * widget the caller passes in. updateCartBadge and showCartDialog both take the ShoppingCartWidget
 * that createShoppingCartWidget builds.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.pf.common.AppContext;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;

import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs.ProductsFragment;

/**
 * Reusable shopping cart UI and animation helpers.
 */

public class ShoppingCartUi {

    /**
     * Moves the panel so that it leaves room for the shopping cart, or hides the panel.
     *
     * @param panel                   the live panel
     * @param shouldShowShoppingCard whether the panel is moved (true) or hidden (false)
     */
    public static void setPanelShown(DraggableLivePanel panel, boolean shouldShowShoppingCard) {
        if (shouldShowShoppingCard) {
            // The panel's own width and height stand in for the area it moves within, and the
            // scaled size is the space its shrunk content takes up.
            float scaledWidth = panel.getWidth() * panel.getXScaleRatio();
            float scaledHeight = panel.getHeight() * panel.getYScaleRatio();
            int screenMarginWidth = ResourceUtils.getDimensionPixelSize(R.dimen.t15dp);
            int screenMarginHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t65dp);
            // This places the scaled panel at the bottom-right, inset by the two margins. For
            // example, width 1080, x ratio 0.3 and a 45 px margin give scaled 324 and screenX 1080
            // - 45 - 324 = 711.
            int screenX = panel.getWidth() - screenMarginWidth - (int) scaledWidth;
            int screenY = panel.getHeight() - screenMarginHeight - (int) scaledHeight;
            panel.moveTo(screenX, screenY);
        } else {
            // The false branch only hides the panel and leaves its position as it was.
            panel.setVisibility(View.GONE);
        }
    }


    public static ShoppingCartWidget createShoppingCartWidget(Activity activity, View cartEntranceView, TextView cartCount, View.OnClickListener additionClickListener) {

        // A new LifecycleUtils is made on each call, so each widget wraps its click listener with
        // its own 600 ms setting.
        LifecycleUtils lifecycleUtils = new LifecycleUtils();
        return new ShoppingCartWidget.ShoppingCartBuilder(
                activity
                , cartEntranceView)
                .setIndicator(cartCount)
                .setOnClickListener(lifecycleUtils.wrap(600L, TimeUnit.MILLISECONDS, additionClickListener))
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();

    }

    /**
     * update cart widget
     */
    public static void updateCartBadge(boolean isOnline, ShoppingCartWidget shoppingCartWidget
            , TextView cartCount, View shoppingCartView) {
        try {
            // The item count is read once for the text and again for the visibility test, and each
            // read walks the cart manager chain.
            cartCount.setText(String.valueOf(shoppingCartWidget.getCartManager().getCheckoutInfo().getItemCount()));
            // The badge shows only when online and the count is above zero. For example, online
            // with 0 items gives GONE, and offline with 3 items also gives GONE.
            cartCount.setVisibility((isOnline && shoppingCartWidget.getCartManager().getCheckoutInfo().getItemCount() > 0 ? View.VISIBLE : View.GONE));
        } catch (Exception  ex) {
            // Any exception while reading the count hides the badge instead of showing a stale or
            // empty number.
            cartCount.setVisibility(View.GONE);
        }
        // The entrance view depends only on isOnline, so it can be visible even when reading the
        // badge count failed.
        shoppingCartView.setVisibility((isOnline ? View.VISIBLE : View.GONE));
    }

    /**
     * show cart fragment
     */

    public static ProductsFragment showCartDialog(Activity activity,
                                               int fragmentHolderId,
                                               ShoppingCartWidget shoppingCartWidget,
                                               Bundle arguments) {
        // The widget and arguments are attached before the transaction is committed, so they are
        // in place before the fragment is added.
        ProductsFragment cartFragment = new ProductsFragment();
        cartFragment.setShoppingCartWidget(shoppingCartWidget);
        cartFragment.setArguments(arguments);
        ((FragmentActivity) activity).getSupportFragmentManager()
                .beginTransaction()
                .replace(fragmentHolderId,cartFragment)
                .commitAllowingStateLoss();

        // The commit is asynchronous, so the returned fragment may not be attached yet when the
        // caller gets it.
        return cartFragment;
    }

    public static void slideInView(Activity activity, final View target) {

        // The animation is loaded from the application context before the check, even when the
        // check then fails.
        Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_bottom);
        // The view is shown and animated only when the activity passes PermissionChecker;
        // otherwise the target is left untouched.
        if (PermissionChecker.forActivity(activity).pass()) {

            target.setVisibility(View.VISIBLE);
            target.startAnimation(animation);
        }
    }

    public static boolean slideOutView(final View target) {

        // Returns false for a non-null target that is not visible, so nothing runs. A null target
        // passes this test and still returns true, with no animation.
        if (target != null && target.getVisibility() != View.VISIBLE) {
            return false;
        }

        Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (target != null) {
                    // The view is hidden only when the animation ends, so it stays visible while
                    // it slides out.
                    target.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (target != null) {
            target.startAnimation(animation);
        }

        return true;
    }

}
