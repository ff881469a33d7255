/*
 * Hosts the calling-history fragment and passes it the launching intent's non-empty extras as its
 * arguments. When a BAInfo extra is present, it is URL-decoded and parsed with Gson to get a BA
 * id; that id configures the shopping-cart widget and later keys the saved looks. When all three
 * guest extras are present, a registration panel fades in. When a matching activity result reports
 * a user, the guest call is bound to the account on an IO thread, the saved looks are stored, the
 * panel is hidden and the history is refreshed. Back presses and new intents go to the fragment
 * whenever it exists.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.AppContext;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.UrlParams;
import com.pf.common.utility.ViewAnimationUtils;

import io.reactivex.CompletableSource;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.SavedLookPreference;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.history.CallingHistoryFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

public class CallingHistoryActivity extends BaseFragmentActivity{
    private static final String TAG = "CallingHistoryActivity";

    private CallingHistoryFragment historyFragment;
    private View checkoutCart;
    private TextView checkoutCartIndicator;
    private View shoppingCartPrompt;
    private ShoppingCartWidget shoppingCartWidget;

    private RegisterBcPanel registerPanel;
    /**
     * Guest call id and access token are copied from the intent in onCreate. They stay empty
     * unless all three guest extras are present, and they are passed to bindGuestCall after login.
     */
    private String guestCallId = "";
    private String guestAccessToken = "";
    /**
     * Looks carried over from the guest session. The field is final, so the anonymous callback in
     * checkUserAndLoad reads the same list that onCreate fills.
     */
    private final List<String> guestSavedLooks = new ArrayList<>();
    /**
     * BA id parsed from the BAInfo extra. -1 means the extra was absent or could not be parsed,
     * and in that case bindSavedLooks stores nothing.
     */
    private long baInfoId = -1;

    /**
     * Fills the panel's three description views from string resources rendered as HTML. It keeps a
     * RegisterBcPanel wrapper so refreshHistoryFragment can hide the panel later, then fades the
     * panel in after a 1000 ms delay.
     */
    private void showRegisterPanel() {
        View panelContentView = findViewById(R.id.register_bc_panel);
        ((TextView) panelContentView.findViewById(R.id.textview_register_desc_save_product))
                .setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.call_history_register_desc_save_product))));
        ((TextView) panelContentView.findViewById(R.id.textview_register_desc_callback))
                .setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.call_history_register_desc_callback))));
        ((TextView) panelContentView.findViewById(R.id.textview_register_desc_restore))
                .setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.call_history_register_desc_restore))));

        registerPanel = new RegisterBcPanel(this, panelContentView);

        AppContext.postDelayed(() -> fadeInView(panelContentView), 1000);
    }
    private static void fadeInView(final View view) {
        ViewAnimationUtils.fadeIn(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_history);
        findViewById(R.id.history_back_button).setOnClickListener(this::onBackClick);


        // Runs before the guest check, so the fragment (and the cart, when BAInfo is present)
        // exists even for guest launches. If the intent has no extras, this call already triggers
        // a back press.
        initHistoryFragment();

        // All three guest extras must be non-empty. A partial set leaves guestCallId and
        // guestAccessToken empty and shows no panel.
        if (getIntent().getExtras() != null &&
                !TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallHistory")) &&
                !TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallId")) &&
                !TextUtils.isEmpty(getIntent().getExtras().getString("GuestAccessToken"))) {
            // Assigns the static CallEvents.source, so the value stays set for any other code that
            // reads it after this activity.
            CallEvents.source = "1to1_aftercall";
            guestCallId = getIntent().getExtras().getString("GuestCallId");
            guestAccessToken = getIntent().getExtras().getString("GuestAccessToken");
            ArrayList<String> savedLook = getIntent().getExtras().getStringArrayList("GuestSavedLook");

            // A missing or empty list leaves guestSavedLooks empty, so no looks are stored after
            // binding.
            if(!CollectionUtils.isEmpty(savedLook)) {
                guestSavedLooks.clear();
                guestSavedLooks.addAll(savedLook);
            }

            showRegisterPanel();
        }
    }

    private void onBackClick(View v) {
        handleBackPress();
    }

    /**
     * A new intent only refreshes the fragment. Its extras are not reread, and getIntent() keeps
     * returning the original intent because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshHistory();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("CALLING_HISTORY_ACTIVITY");
        super.onPause();
    }

    private void initHistoryFragment() {
        // Without extras the activity backs out at once and historyFragment stays null, so
        // handleBackPress falls through to the base class.
        if (getIntent() == null || getIntent().getExtras() == null) {
            handleBackPress();
            return;
        }
        historyFragment = new CallingHistoryFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, historyFragment).commit();

        // Only non-empty extras are copied; missing or empty keys are simply left out of the
        // bundle.
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("BAInfo"))) {
            bundle.putString("BAInfo", getIntent().getExtras().getString("BAInfo"));
            //init shoppingCart
            this.baInfoId = -1;
            // BAInfo arrives as URL-encoded JSON. Decoding and then parsing gives a BAInfo whose
            // id becomes baInfoId. Any failure, including a null parse result that throws on
            // getBaId, is logged and leaves -1.
            try {
                String escapedString = URLDecoder.decode(getIntent().getExtras().getString("BAInfo"), "UTF-8");
                DoNetworkUser.BAInfo baInfo = new com.google.gson.Gson().fromJson(escapedString, new com.google.gson.reflect.TypeToken<DoNetworkUser.BAInfo>(){}.getType());
                baInfoId = baInfo.getBaId();
            } catch (Throwable e) {
                Log.error(CallingHistoryActivity.class.getSimpleName(), e + "");
            }
            // The cart is built even when parsing failed; in that case the widget receives -1.
            initShoppingCart(baInfoId);
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("CustomerInfo"))) {
            bundle.putString("CustomerInfo", getIntent().getExtras().getString("CustomerInfo"));
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("BackActivity"))) {
            bundle.putString("BackActivity", getIntent().getExtras().getString("BackActivity"));
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallHistory"))) {
            bundle.putString("GuestCallHistory", getIntent().getExtras().getString("GuestCallHistory"));
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestCallId"))) {
            bundle.putString("GuestCallId", getIntent().getExtras().getString("GuestCallId"));
        }
        if (!TextUtils.isEmpty(getIntent().getExtras().getString("GuestAccessToken"))) {
            bundle.putString("GuestAccessToken", getIntent().getExtras().getString("GuestAccessToken"));
        }
        if (!CollectionUtils.isEmpty(getIntent().getExtras().getStringArrayList("GuestSavedLook"))) {
            bundle.putStringArrayList("GuestSavedLook", getIntent().getExtras().getStringArrayList("GuestSavedLook"));
        }
        historyFragment.setArguments(bundle);

    }

    /**
     * Makes the cart button and its count indicator visible, builds the widget with the checkout
     * callback, and hands it the BA id.
     */
    private void initShoppingCart(long baInfoId){
        this.checkoutCart = findViewById(R.id.checkoutCart);
        this.checkoutCartIndicator = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        checkoutCart.setVisibility(View.VISIBLE);
        checkoutCartIndicator.setVisibility(View.VISIBLE);
        shoppingCartWidget = new ShoppingCartWidget.ShoppingCartBuilder(this, this.checkoutCart)
                .setIndicator(this.checkoutCartIndicator)
                .setOnClickListener((view)->{hideShoppingCartPrompt(view);})
                .setCheckoutCallback(onCheckoutCartCallback)
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_RECENT_CALL)
                .build();
        shoppingCartWidget.setBaId(baInfoId);

        this.shoppingCartPrompt = findViewById(R.id.shoppingCartPopupPrompt);
        // The one-time flag is removed after use, so reading the intent again does not replay the
        // prompt animation.
        if(getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
            getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
            shoppingCartPrompt.setVisibility(View.VISIBLE);
            Animation animUp = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.shopping_cart_prompt);
            shoppingCartPrompt.startAnimation(animUp);
        }
    }

    /**
     * Called from the cart's click listener. Clearing the animation first stops it before the
     * prompt is set GONE.
     */
    private void hideShoppingCartPrompt(View promptView){
        shoppingCartPrompt.clearAnimation();
        shoppingCartPrompt.setVisibility(View.GONE);
    }

    /**
     * Returns null unless a BAInfo extra caused initShoppingCart to run.
     */
    public ShoppingCartWidget getShoppingCartWidget(){
        return shoppingCartWidget;
    }

    /**
     * Lets the fragment decide navigation whenever it exists. The base behaviour is used only when
     * initHistoryFragment bailed out early.
     */
    @Override
    public void handleBackPress() {
        if(historyFragment != null) {
            historyFragment.navigateBack();
        } else {
            super.handleBackPress();
        }
    }

    /**
     * Does nothing unless the fragment exists and is currently visible.
     */
    private void refreshHistory() {
        if(historyFragment != null && historyFragment.isVisible()) {
            historyFragment.refresh(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only this exact pair of request and result codes continues to login handling; every
        // other result is ignored here.
        if (requestCode == 48144 && resultCode == 48256) {
            checkUserAndLoad(intent, this);
        }
    }

    /**
     * Starts the launcher as the root of a fresh task, clearing this task, then finishes with a
     * fade transition.
     */
    private void goToLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.bc_fade_in, R.anim.bc_fade_out);
        finish();
    }

    /**
     * A result without isUser set to true sends the user to the launcher. Otherwise
     * DoNetworkManager loads asynchronously and its init response picks the path: missing misc
     * data goes to the launcher, an age below minAge shows a dialog whose dismissal goes to the
     * launcher, and any other case binds the guest call.
     */
    private void checkUserAndLoad(Intent data, final Activity activity) {
        final boolean isUser = data.getBooleanExtra("isUser", false);
        if (isUser) {
            DoNetworkManager.load().then(new PromisedTask.TaskCallback<DoNetworkManager>() {
                @Override
                protected void onDone(DoNetworkManager manager) {
                    if (manager == null || manager.initResponse == null || manager.initResponse.misc == null) {
                        CallingHistoryActivity.this.goToLauncher();

                        return;
                    }
                    // The check is strict: with minAge 18, a user aged 17 gets the dialog and a
                    // user aged 18 continues.
                    if (manager.initResponse.misc.minAge > AccountManager.getUserAge(new Date())) {
                        VideoConsultationUtility.showMessageDialog(activity, String.format(CallingHistoryActivity.this.getString(R.string.min_age_prompt), manager.initResponse.misc.minAge), (dialog, which) -> {
                                onMinAgeDismissed(dialog, which);}
                        );
                        return;
                    }

                    // bindGuestCall runs on the IO scheduler and its result only gates the
                    // saved-look step; the refresh then runs on the main thread. An error goes to
                    // MainScheduler.ERROR_CONSUMER instead, so the panel stays and nothing
                    // refreshes.
                    CallingHistoryActivity.this.addDisposable(DoNetworkCall.bindGuestCall(AccountManager.getAccountToken(), guestAccessToken, guestCallId).toSingle()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .flatMapCompletable(o -> {
                                return bindSavedLooks(o);
                            })
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(()->{refreshHistoryFragment();}, MainScheduler.ERROR_CONSUMER));
                }

                private void onMinAgeDismissed(DialogInterface dialog, int which) {
                    CallingHistoryActivity.this.goToLauncher();
                }

                // Runs on the IO thread after binding succeeds and stores each guest look under
                // baInfoId. When baInfoId is -1 nothing is stored, and the method always returns
                // an already-completed Completable.
                private CompletableSource bindSavedLooks(Object o) throws Exception {
                    if(baInfoId != -1) {
                        for (String savedLook : guestSavedLooks) {
                            SavedLookPreference.SavedLooks.put(baInfoId, savedLook);
                            Log.debug(CallingHistoryActivity.class.getSimpleName(), "bind savedLook: " + savedLook);
                        }
                    }
                    return io.reactivex.Completable.complete();
                }
                // Runs on the main thread. It hides the register panel only if one was shown, then
                // refreshes the fragment if it is visible.
                private void refreshHistoryFragment() throws Exception {
                    if(registerPanel != null) {
                        registerPanel.setVisible(false);
                    }
                    Log.debug(CallingHistoryActivity.class.getSimpleName(), "refreshCallingHistoryFragment");
                    refreshHistory();
                }
            });
        } else {
            goToLauncher();
        }
    }

    /**
     * On success, extracts the cart id from the returned link, tells the fragment the cart is
     * opening, and opens the shopping cart screen with that id. A failure is only logged, and the
     * user sees nothing.
     */
    private FutureCallback<String> onCheckoutCartCallback = new FutureCallback<String>(){
        @Override
        public void onSuccess(String linkUrl) {
            String cartID = new UrlParams(linkUrl).getCartId();
            Log.debug(TAG, "OnCheckoutCartCallback: "+cartID);
            if(historyFragment != null) {
                historyFragment.openCart();
            }
            ShoppingCartWidget.openShoppingCart(CallingHistoryActivity.this, cartID, 1, 0L, AppContext.getContext().getString(R.string.ycs_shopping_cart_title));
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log.error(TAG, "shoppingCartWidget checkout cart server response error.", throwable);
        }
    };
}
