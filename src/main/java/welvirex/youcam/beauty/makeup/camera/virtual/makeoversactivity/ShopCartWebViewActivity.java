/*
 * Shopping-cart web page that keeps the page in step with native account and cart state through
 * eventBridge. On create it sends the current account id and any stored cart. After that, an
 * AccountListener reports login, logout and account-id changes. Navigation goes through
 * shouldOverrideUrlLoading: the two JsUrlHandlers signal page readiness or edit the stored cart,
 * app-scheme links go back or open DeepLinkActivity, http(s) links load in place, and other
 * schemes go to Intents.openUri. The progress indicator is hidden on back, on page finish and on
 * load errors.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.js.JsUrlHandler;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.BaseQueryShoppingCartResponse;
import com.perfectcorp.utility.UriParser;
import com.pf.common.utility.DeviceUtils2;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily;

public class ShopCartWebViewActivity extends WebViewerExActivity {
    /**
     * Last account id sent to the page; the listener compares against it so only real changes are
     * re-sent.
     */
    private AccountListener accountListener;
    private String accountId;
    /**
     * Tried in this order by shouldOverrideUrlLoading; the first handler that returns true wins.
     */
    private final List<JsUrlHandler> urlHandlers = ImmutableList.of(
            new WebReadyHandler(),
            new CartUrlHandler()
    );
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    };
    /**
     * Last known user, with null meaning logged out; the listener uses it to tell a login from a
     * logout.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProgressCancelListener(cancelListener);
        // The account is snapshotted before the listener is registered, so later callbacks compare
        // against this state.
        userInfo = AccountManager.getUserInfo();
        accountId = AccountManager.getAccountId();
        YouCamEvent.sendAccountId(eventBridge, accountId);
        accountListener = new AccountListener(this);
        AccountManager.addListener(accountListener);

        // Cart info reaches the page only when a cart is already stored; otherwise the page gets
        // nothing here.
        BaseQueryShoppingCartResponse res = SkinCareDaily.getShoppingCart();
        if (res != null) {
            YouCamEvent.sendCartInfo(eventBridge, res.cartId, res.totalQuantity);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        // Skipped when there is no bridge, so a resume before setup sends nothing.
        if (eventBridge != null) {
            YouCamEvent.sendResume(eventBridge);
        }
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistered before the base teardown so no account callback targets a finishing
        // activity.
        AccountManager.removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    protected boolean handleBackPressed() {
        hideProgress();
        return super.handleBackPressed();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        hideProgress();
    }

    @Override
    public void showNetworkFailMessage(int error) {
        // The spinner is hidden for every error, but the error page appears only for codes
        // DeviceUtils2 counts as network errors.
        hideProgress();
        if (DeviceUtils2.isNetworkError(error)) {
            Log.debug("ShopCartWebViewActivity", "showNetworkFailMessage: " + error);
            showErrorPage(true);
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri;
        try {
            // A null url makes Uri.parse throw, and then the base class decides.
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        boolean isHandled = false;
        // If no handler claims the URI, isHandled ends false and the app-scheme and web checks
        // run.
        for (final JsUrlHandler handler : urlHandlers) {
            isHandled = handler.handle(uri);
            if (isHandled) {
                break;
            }
        }
        if (!isHandled) {
            if (!handleAppUri(uri)) {
                String scheme = uri.getScheme();
                // http and https return false so the WebView loads them itself; any other scheme,
                // for example mailto, is passed to Intents.openUri and its result is returned.
                if (!TextUtils.isEmpty(scheme) && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                    return false;
                } else {
                    return Intents.openUri(this, uri);
                }
            }
        }
        return true;
    }

    /**
     * Returns true for any of the three app schemes even when the host matches neither branch, so
     * such links are always consumed and never loaded.
     */
    private boolean handleAppUri(Uri uri) {
        // A null scheme fails all three equalsIgnoreCase checks, so it falls through as not an app
        // URI.
        if (!Globals.getInstance().getString(R.string.appscheme).equalsIgnoreCase(uri.getScheme()) &&
                !Globals.getInstance().getString(R.string.bc_scheme).equalsIgnoreCase(uri.getScheme()) &&
                !Globals.getInstance().getString(R.string.bc_appscheme).equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        UriParser.UriInfo ui = UriParser.parse(uri);
        if (ui.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
            handleBackPressed();
        } else if (ui.host.equals(getString(R.string.host_redirect))) {
            // The whole URI is forwarded as the intent data so DeepLinkActivity can parse it
            // again.
            startActivity(new Intent().setClass(this, DeepLinkActivity.class).setData(uri));
        }

        return true;
    }

    /**
     * Lets the page tell native code it has loaded by calling notifyWebReady on the bridge.
     */
    private final class WebReadyHandler extends JsUrlHandler {
        WebReadyHandler() {
            super("ymk", Globals.getInstance().getString(R.string.host_web_ready));
        }

        @Override
        protected void onHandle(final Uri uri) {
            eventBridge.notifyWebReady();
        }
    }

    /**
     * Applies cart edits requested by the page: delete removes the item with the given id, and
     * update rewrites the stored cart.
     */
    private final class CartUrlHandler extends JsUrlHandler {
        CartUrlHandler() {
            super("ymk", Globals.getInstance().getString(R.string.host_shop_cart));
        }

        @Override
        protected void onHandle(final Uri uri) {
            UriParser.UriInfo info = UriParser.parse(uri);

            // Actions other than delete and update are ignored.
            switch (info.action) {
                case "delete":
                    final String deleteId = uri.getQueryParameter("id");
                    SkinCareDaily.deleteCartItem(deleteId);
                    break;
                case "update":
                    final String id = uri.getQueryParameter("id");
                    final String count = uri.getQueryParameter("count");
                    // An update without a count is dropped; count=3 becomes updateCart(id, 3),
                    // while a non-numeric count makes parseInt throw NumberFormatException.
                    if (count != null) {
                        updateCart(id, Integer.parseInt(count));
                    }
                    break;
            }
        }

        /**
         * Overwrites cartId and totalQuantity on the stored cart, saves it and echoes both to the
         * page; with no stored cart nothing changes and the page is not told.
         */
        private void updateCart(final String id, final int count) {
            BaseQueryShoppingCartResponse res = SkinCareDaily.getShoppingCart();
            if (res != null) {
                res.cartId = id;
                res.totalQuantity = count;
                SkinCareDaily.setShoppingCart(res);
                YouCamEvent.sendCartInfo(eventBridge, id, count);
            }
        }
    }

    // Reports login, logout and account changes to the web page.
    private static final class AccountListener implements AccountManager.AccountListener {
        /**
         * Weak so that registration with AccountManager does not keep a destroyed activity alive.
         */
        private final WeakReference<ShopCartWebViewActivity> activityRef;

        AccountListener(final ShopCartWebViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAccountChanged(final UserInfo newUserInfo) {
            ShopCartWebViewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // A login is sent when the old user is null and the new one is not. A logout is sent
            // when a user existed and the account email is now empty. In that case userInfo
            // becomes null whatever newUserInfo holds.
            boolean isLogOut = false;
            if (activity.userInfo == null && newUserInfo != null) {
                AccountManager.AccountSource source = AccountManager.getAccountSource();
                String account_info = AccountManager.getAccountEmail();
                YouCamEvent.sendLogin(activity.eventBridge, newUserInfo.id, account_info, (source != null) ? source.toString() : null, CallEvents.SHOP_CART);
            } else if (activity.userInfo != null) {
                final String accountEmail = AccountManager.getAccountEmail();
                if (TextUtils.isEmpty(accountEmail)) {
                    isLogOut = true;
                    YouCamEvent.sendLogout(activity.eventBridge);
                }
            }
            // The account-id check runs separately from login and logout, so both events can fire
            // in one callback.
            if (!TextUtils.equals(activity.accountId, AccountManager.getAccountId())) {
                activity.accountId = AccountManager.getAccountId();
                YouCamEvent.sendAccountId(activity.eventBridge, activity.accountId);
            }
            activity.userInfo = isLogOut ? null : newUserInfo;
        }
    }
}
