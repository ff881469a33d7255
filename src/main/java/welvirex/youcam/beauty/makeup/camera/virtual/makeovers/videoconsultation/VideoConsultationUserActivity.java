/*
 * Runs the consultation user page. Each time the page resumes, it re-reads the signed-in account.
 * An anonymous user in an age-restricted setup only sees a dialog that sends them home. Other
 * anonymous users get the brand list. A signed-in user gets a chain of requests: stats, then
 * brands, then called advisors. Each load fills a fresh ConsultationState and hands it to
 * populateUi, which builds the tabs, balance, rating and checkout cart. The busy indicator is
 * opened before the requests and closed in a finally block on their completion paths. Error
 * dialogs leave the page through handleBackPressed or the launcher.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.controller.fragment.AdvisorsFragment;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CoinUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UrlParams;
import com.pf.common.utility.ViewGroupUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.dialogs.PouDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;

import widget.dialogs.AlertDialog;

public class VideoConsultationUserActivity extends BaseActivity {
    private static final String TAG = "VideoConsultationUserActivity";

    /**
     * Sum of the user's credit and time-limited coins as shown in balanceText; 0 when the account
     * has no credit data.
     */
    private long balance;
    /**
     * Lets initCredits build the balance and tabs only once per load cycle; checkBAStatus sets it
     * back to true so the next populateUi rebuilds them.
     */
    private boolean firstLoad = true;
    /**
     * True only when a user was signed in at the last onResume; it gates applyUserState and
     * whether the bottom bar shadow may be shown.
     */
    private boolean showBottomBar;
    /**
     * Set by updateBalance; while true, refreshUserInfo skips the user-info request and hides the
     * balance area.
     */
    private boolean balanceHidden;
    private TextView titleText;
    private View titleDivider;
    private View divider;
    private TextView ratingText;
    private TextView balanceText;
    private View balanceArea;
    private View ratingArea;
    private View checkoutCartArea;
    private View checkoutCart;
    private View shoppingCartPrompt;
    private TextView checkoutCartIndicatorText;
    /**
     * Groups the balance, rating, cart and shadow views so an anonymous user's bottom bar can be
     * hidden with one call.
     */
    private ViewGroupUtils bottomViews;
    private View bottomBarShadow;
    private ViewPager pageViewPager;
    private TabLayout tabLayout;

    /**
     * The same list instance is handed to ConsultationPagerAdapter, so clearing and refilling it
     * in setupTabs also changes what the adapter counts and titles.
     */
    private final List<String> tabTitles = new ArrayList<>();

    private final View.OnClickListener balanceClickListener = view -> onBalanceClick(view);
    private final View.OnClickListener ratingClickListener = view -> onRatingClick(view);
    private final View.OnClickListener backClickListener = view -> onBackClick(view);
    /**
     * Kept as a field so setupTabLayout can remove this exact instance before adding it again; a
     * fresh lambda per setup would pile up duplicate listeners.
     */
    private final View.OnLayoutChangeListener tabLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onTabLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

    /**
     * Null until setupTabs first runs; its nullness decides whether the busy indicator gets a
     * cancel listener.
     */
    ConsultationPagerAdapter pagerAdapter;

    /**
     * Collects the results of one load pass. A new instance is made per load, filled step by step
     * by the async callbacks, then passed to populateUi.
     */
    private static class ConsultationState {
        /**
         * Read directly by applyUserState; it stays null on the anonymous path and when the stats
         * request gave no result.
         */
        private DoNetworkUser.Stats stats;

        private DoNetworkBrand.BrandResult brandResult;

        private boolean hasAdvisors;

        /**
         * Online count from the brand list; a value above 0 logs SHOW for the first tab, otherwise
         * NO_ONLINE_SHOW.
         */
        private int count;

        /**
         * True when the brand list is null, empty or has exactly one entry. It chooses which
         * fragment the first page shows.
         */
        private boolean singleBrand;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean isHasAdvisors() {
            return hasAdvisors;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setHasAdvisors(boolean hasAdvisors) {
            this.hasAdvisors = hasAdvisors;
        }

        int getCount() {
            return count;
        }

        void setCount(int count) {
            this.count = count;
        }

        boolean isSingleBrand() {
            return singleBrand;
        }

        void setSingleBrand(boolean singleBrand) {
            this.singleBrand = singleBrand;
        }
    }

    private UserInfo userInfo;

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Runs on every return to the page, so data is reloaded each time. The tabs and initial
     * balance are still built only once, because initCredits checks firstLoad.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userInfo = AccountManager.getUserInfo();
        showBottomBar = userInfo != null;
        if (userInfo == null) {
            if (VideoConsultationUtility.isAgeRestricted()) {
                showLegalAgeDialog(this);
            } else {
                hideBottomViews();
                loadBrandsAndStats();
            }
        } else {
            loadUserData();
        }
    }

    /**
     * The dialog is shown only when the activity passes PermissionChecker. It cannot be cancelled,
     * so OK is its only exit, and that leaves the page.
     */
    private static void showLegalAgeDialog(final Activity activity) {
        if (PermissionChecker.forActivity(activity).pass()) {
            // request legal age check
            new AlertDialog.Builder(activity).withoutTitle()
                    .setMessage(R.string.legal_age_prompt)
                    .setPositiveButton(R.string.dialog_Ok, (di, i) -> onLegalAgeConfirmed(activity, di, i))
                    .setCancelable(false).show();

        }
    }

    /**
     * Dismisses the dialog before launching home, then finishes this activity so back navigation
     * does not return to the restricted page.
     */
    private static void onLegalAgeConfirmed(Activity activity, DialogInterface di, int i) {
        di.dismiss();
        ActivityLauncher.launchHome((Context) activity);
        activity.finish();
    }

    /**
     * Only binds views and listeners; no data is loaded here, because onResume, which follows,
     * starts the loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_consultation_user);
        enableDefaultBehavior = false;

        ImageView backBtn = (ImageView) findViewById(R.id.btnChatMenuBack);

        titleText = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.dividerForTitle);
        divider = findViewById(R.id.divider);
        ratingText = (TextView) findViewById(R.id.userRate);
        balanceText = (TextView) findViewById(R.id.balance);

        balanceArea = findViewById(R.id.balanceArea);
        balanceArea.setOnClickListener(balanceClickListener);
        ratingArea = findViewById(R.id.ratingScoreArea);
        ratingArea.setOnClickListener(ratingClickListener);

        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicatorText = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        bottomBarShadow = findViewById(R.id.bottomBarShadow);
        // These four views are shown and hidden together for anonymous users; the shadow is also
        // toggled on its own by the cart and balance logic.
        bottomViews = ViewGroupUtils.of(new View[] {balanceArea, ratingArea, checkoutCartArea, bottomBarShadow});
        shoppingCartPrompt = findViewById(R.id.shoppingCartPopupPrompt);
        

        backBtn.setOnClickListener(backClickListener);

        pageViewPager = (ViewPager) findViewById(R.id.userPageViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Must run after checkoutCart and checkoutCartIndicatorText are bound, because the builder
        // receives both views.
        initShoppingCart();
        VideoConsultationUtility.initUserPage();
    }

    private void initShoppingCart() {
        new ShoppingCartWidget.ShoppingCartBuilder(this, checkoutCart)
                .setIndicator(checkoutCartIndicatorText)
                .setOnClickListener(view -> onShoppingCartPromptClick(view))
                .setCheckoutCallback(new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The checkout result is cast to String; any other result type would throw
                        // a ClassCastException here.
                        handleCartUri((String) result);
                    }

                    public void handleCartUri(String uri) {
                        // UrlParams parses the returned URI and supplies the link that is opened
                        // as the checkout cart with the shopping cart title.
                        UrlParams urlParams = new UrlParams(uri);
                        final String cartDeepLink = urlParams.getLink();
                        Log.debug("VideoConsultationUserActivity", "OnCheckoutCartCallback: " + cartDeepLink);
                        ShoppingCartWidget.openCheckoutCart(
                                VideoConsultationUserActivity.this,
                                cartDeepLink,
                                1,
                                0l,
                                AppContext.getContext().getString(R.string.ycs_shopping_cart_title));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.error("VideoConsultationUserActivity", "shoppingCartWidget checkout cart server response error.", t);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Logs the click with the current tab name. clearAnimation stops the prompt's running
     * animation so that setting GONE actually hides it.
     */
    private void onShoppingCartPromptClick(View v) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.SHOP_CART)
                .setTab(currentTabName())
                .send();
        shoppingCartPrompt.clearAnimation();
        shoppingCartPrompt.setVisibility(View.GONE);
    }

    /**
     * Reaches into the TabLayout's first child (the tab strip) for the view at index 1, so a
     * second tab must exist. Callers use it only when tab 1 is selected or when the recents title
     * is present.
     */
    private void setRecentBadgeVisible(boolean visible) {
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1).findViewById(R.id.badge).setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    private void onBalanceClick(View v) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BALANCE).setTab(currentTabName()).send();
        VideoConsultationUtility.openBalancePage(this);
    }

    private void onRatingClick(View v) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RATING).setTab(currentTabName()).send();
        new AlertDialog.Builder(this).setTitle(R.string.your_rating)
                .setMessage(R.string.rating_prompt)
                .setPositiveButton(R.string.skin_care_detect_result_ok, null).show();
    }

    /**
     * Maps the selected tab to an event tab name; a position of -1 (no selection) or any index
     * above 1 gives an empty string.
     */
    private String currentTabName() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                return YMKOneToOneConsultationEvent.Tab.CALL.getName();
            case 1:
                return YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getName();
            default:
                return "";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Calls the base back handling first, then logs a BACK event, and always reports the press as
     * handled. The error and no-network dialogs in this class use it as their way out.
     */
    @Override
    public boolean handleBackPressed() {
        super.handleBackPressed();
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BACK).setTab(currentTabName()).send();
        return true;
    }

    /**
     * Opens LauncherActivity with a slide transition and finishes this page; it is used when the
     * account is signed out or turns out to be an advisor.
     */
    private void returnToLauncher() {
        startActivity(new Intent(this.getApplicationContext(), LauncherActivity.class));
        overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    private void onBackClick(View v) {
        Log.debug("onBackSlow", "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void hideBottomViews() {
        bottomViews.setVisibility(View.GONE);
    }

    private void setRatingAreaVisible(boolean visible) {
        ratingArea.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Can only make the shadow visible, and only when it is hidden, visibility is requested and a
     * user is signed in; hiding the balance leaves the shadow as it is.
     */
    private void setBalanceAreaVisible(boolean visible) {
        if (bottomBarShadow.getVisibility() == View.GONE && visible && showBottomBar) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }

        balanceArea.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Anonymous load path: without a network connection it shows a dialog whose OK leaves the
     * page; otherwise it shows the busy indicator and requests the brand list.
     */
    private void loadBrandsAndStats() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (di, i) -> onLoadBrandsNoNetworkOk(di, i));
            return;
        }

        // The busy indicator is cancellable only on the first load, when no adapter exists yet,
        // and cancelling backs out of the page. Later reloads pass a null listener.
        DialogInterface.OnCancelListener cancelListener = (pagerAdapter != null) ? null : di -> onDialogCancel(di);
        showBusyIndicator(cancelListener);

        DoNetworkManager.getLogger().info(TAG, "open BusyIndicator");

        final ConsultationState state = new ConsultationState();

        // The result is observed on the main thread so applyBrandResult can touch views directly;
        // an error goes to onBrandLoadFailed.
        DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0, 2)
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<DoNetworkBrand.ListBrandResult>) result -> applyBrandResult(state, result), (Consumer<Throwable>) throwable -> onBrandLoadFailed(throwable));
    }

    private void onLoadBrandsNoNetworkOk(DialogInterface dialog, int which) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onDialogCancel(DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Fills the state from the brand list. hasAdvisors is always false here, so an anonymous user
     * gets one tab. For example, 0 or 1 brands sets singleBrand true, and 3 brands sets it false.
     * The finally block hides the indicator even if populateUi throws.
     */
    private void applyBrandResult(ConsultationState state, DoNetworkBrand.ListBrandResult result) throws Exception {
        try {
            state.setCount(result.getOnlineCount());
            state.setBrandResult(result.getDefaultBrand());
            if (CollectionUtils.isEmpty(result.getBrands()) || result.getBrands().size() == 1) {
                state.setSingleBrand(true);
            } else {
                state.setSingleBrand(false);
            }
            state.setHasAdvisors(false);
            // The UI is built only when the activity still passes PermissionChecker; the indicator
            // is closed either way.
            if (PermissionChecker.forActivity(this).pass()) {
                populateUi(state);
            }
        } finally {
            DoNetworkManager.getLogger().info(TAG, "close BusyIndicator");
            hideBusyIndicator();
        }
    }

    private void showNetworkErrorDialog() {
        VideoConsultationUtility.showErrorDialog(this, (di, i) -> onNetworkErrorOk(di, i));
    }

    /**
     * Posts both the error dialog and the indicator dismissal to the UI thread, so it does not
     * depend on the thread that delivered the error.
     */
    private void onBrandLoadFailed(Throwable throwable) throws Exception {
        try {
            Globals.runOnUiThread(() -> showNetworkErrorDialog());
        } finally {
            DoNetworkManager.getLogger().info(TAG, "close BusyIndicator");
            Globals.runOnUiThread(() -> dismissBusyIndicator());
        }
    }

    private void onNetworkErrorOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    private void dismissBusyIndicator() {
        hideBusyIndicator();
    }

    /**
     * Signed-in load path. It runs three chained steps, each of which waits on its request with
     * get(). A failed or null step reports a TaskError, and the following step reports again if
     * its input is null. Success reaches onDone with the filled state; errors reach onError.
     */
    private void loadUserData() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (di, i) -> onLoadUserNoNetworkOk(di, i));
            return;
        }

        DialogInterface.OnCancelListener cancelListener = (pagerAdapter != null) ? null : di -> onLoadUserCancel(di);
        showBusyIndicator(cancelListener);

        DoNetworkManager.getLogger().info(TAG, "open BusyIndicator");

        final ConsultationState state = new ConsultationState();

        // Chain: user stats, then brand list, then called advisors
        DoNetworkUser.queryStats(userInfo.id)
                .then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
                    @Override
                    protected DoNetworkBrand.ListBrandResult run(DoNetworkUser.Result<DoNetworkUser.Stats> result) {
                        // A null result leaves stats null; updateRating then hides the rating
                        // area.
                        state.setStats(result != null? result.getData() : null);
                        try {
                            return DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0, 2).get();
                        } catch (Throwable throwable) {
                            reportError(new PromisedTask.TaskError(throwable));
                            VideoConsultationUtility.VideoConsultLog.error(TAG, "something wrong when listBrands: " + throwable);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(DoNetworkBrand.ListBrandResult result) {
                        // A brand step that failed passed null here, so this step reports its own
                        // error instead of dereferencing the result.
                        if (result == null) {
                            reportError(new PromisedTask.TaskError().setMessage("listBrandResult is null"));
                            return null;
                        }

                        state.setCount(result.getOnlineCount());
                        state.setBrandResult(result.getDefaultBrand());
                        // Same singleBrand rule as the anonymous path: a null, empty or one-entry
                        // brand list means a single brand.
                        if (CollectionUtils.isEmpty(result.getBrands()) || result.getBrands().size() == 1) {
                            state.setSingleBrand(true);
                        } else {
                            state.setSingleBrand(false);
                        }

                        try {
                            return (DoNetworkUser.Result) DoNetworkUser.listCalledBA(userInfo.id, 1, null, false).get();
                        } catch (Throwable throwable) {
                            reportError(new PromisedTask.TaskError(throwable));
                            VideoConsultationUtility.VideoConsultLog.error(TAG, "something wrong when listCalledBA: " + throwable);
                            return null;
                        }
                    }
                })
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, ConsultationState>() {
                    @Override
                    protected ConsultationState run(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> listCalledBAResult) {
                        if (listCalledBAResult == null) {
                            reportError(new PromisedTask.TaskError().setMessage("listCalledBAResult is null"));
                            return null;
                        }
                        // True when the user has at least one advisor in the called list, which
                        // gives the page two tabs.
                        state.setHasAdvisors(!CollectionUtils.isEmpty(listCalledBAResult.getData()));
                        return state;
                    }
                })
                .then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object item) {
                        onResult((ConsultationState) item);
                    }

                    // The UI is built only when the activity still passes PermissionChecker; the
                    // finally block closes the busy indicator whether or not populateUi throws.
                    protected void onResult(ConsultationState result) {
                        try {
                            if (PermissionChecker.forActivity(VideoConsultationUserActivity.this).pass()) {
                                populateUi(result);
                            }
                        } finally {
                            DoNetworkManager.getLogger().info(TAG, "close BusyIndicator");
                            hideBusyIndicator();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        try {
                            if (PermissionChecker.forActivity(VideoConsultationUserActivity.this).pass()) {
                                onInitBrandError(error);
                            }
                        } finally {
                            DoNetworkManager.getLogger().info(TAG, "close BusyIndicator");
                            Globals.runOnUiThread(() -> finishLoading());
                        }
                    }

                    private void finishLoading() {
                        hideBusyIndicator();
                    }
                });
    }

    private void onLoadUserNoNetworkOk(DialogInterface dialog, int which) {
        Log.debug("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPressed();
    }

    private void onLoadUserCancel(DialogInterface dialog) {
        handleBackPressed();
    }

    /**
     * Logs the error and posts the dialog to the UI thread; the dialog's OK leaves the page rather
     * than retrying.
     */
    private void onInitBrandError(PromisedTask.TaskError error) {
        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands (get default brand): " + error);
        Globals.runOnUiThread(() -> showBrandRetryDialog());
    }

    private void showBrandRetryDialog() {
        VideoConsultationUtility.showErrorDialog(this, (di, i) -> onBrandRetryOk(di, i));
    }

    private void onBrandRetryOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * A null default brand shows an error dialog whose OK leaves the page. Otherwise the tabs and
     * balance are set up (once), the bottom bar is filled for signed-in users, and a view event is
     * logged for the selected tab.
     */
    private void populateUi(ConsultationState state) {
        if (state.getBrandResult() == null) {
            VideoConsultationUtility.showErrorDialog(this, (di, i) -> onPopulateNoNetworkOk(di, i));
            return;
        }

        initCredits(state);
        if (showBottomBar) {
            applyUserState(state);
        }
        updateEventForTab(state);
    }

    private void onPopulateNoNetworkOk(DialogInterface dialog, int which) {
        handleBackPressed();
    }

    /**
     * Users with advisors get two tabs and no separate title bar; others get one tab plus the
     * visible title. A new adapter replaces the old one on each call.
     */
    private void setupTabs(ConsultationState state) {
        tabTitles.clear();

        if (state.isHasAdvisors()) {
            titleText.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            tabTitles.add(getString(R.string.history_call));
            tabTitles.add(getString(R.string.recents_call));
        } else {
            tabTitles.add(getString(R.string.beauty_advisor_one_on_one));
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.beauty_advisor_one_on_one);
            titleDivider.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        pagerAdapter = new ConsultationPagerAdapter(getSupportFragmentManager(), tabTitles, state.isSingleBrand());
        pageViewPager.setAdapter(pagerAdapter);
        setupTabLayout(state);
    }

    /**
     * Existing tab listeners are cleared before setupWithViewPager, which builds the tabs from the
     * adapter titles, so repeated setups do not stack listeners. Each tab then gets its custom
     * view and a text colour matching its selection.
     */
    private void setupTabLayout(ConsultationState state) {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setupWithViewPager(pageViewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // May be null if the first page has not been instantiated yet. The cast assumes
                // the first page's fragment is a BaseCallFragment.
                BaseCallFragment fragment = (BaseCallFragment) pagerAdapter.getFragment(0);
                switch (tab.getPosition()) {
                    case 0: {
                        new YMKOneToOneConsultationEvent.Builder((state.getCount() > 0) ? YMKOneToOneConsultationEvent.Operation.SHOW : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW).send();
                        if (fragment != null) {
                            fragment.markSeen();
                        }
                        break;
                    }

                    case 1: {
                        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                        // Clears the recent-call badge both in the stored preference and on
                        // screen, so the layout listener does not bring it back.
                        PreferenceHelper.setRecentCallBadge(userInfo.id, false);
                        setRecentBadgeVisible(false);
                        break;
                    }
                }
                setTabTextColor(true, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextColor(false, tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayout.removeOnLayoutChangeListener(tabLayoutChangeListener);
        tabLayout.addOnLayoutChangeListener(tabLayoutChangeListener);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // Custom views are set after setupWithViewPager, because that call creates the
                // tabs being decorated here.
                tab.setCustomView(pagerAdapter.createTabView(this, i));
                setTabTextColor(tab.isSelected(), tab.getPosition());
            }
        }
    }

    /**
     * After each layout pass, reapplies the stored recent-call badge state, but only when the
     * recents tab exists; with a single tab, index 1 of the tab strip would be missing.
     */
    private void onTabLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (tabTitles.contains(getString(R.string.recents_call))) {
            setRecentBadgeVisible(PreferenceHelper.hasRecentCallBadge(userInfo.id));
        }
    }

    /**
     * Logs the same view event the tab listener would, for whichever tab is selected when data
     * arrives; with no selected tab nothing is logged.
     */
    private void updateEventForTab(ConsultationState state) {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                new YMKOneToOneConsultationEvent.Builder((state.getCount() > 0) ? YMKOneToOneConsultationEvent.Operation.SHOW : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW).send();
                break;

            case 1:
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                break;
        }
    }

    /**
     * Finds the title inside the tab strip's child at tabPosition; if that view has no tabTitle,
     * no colour is applied.
     */
    private void setTabTextColor(boolean isTabSelected, int tabPosition) {
        TextView text = (TextView) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tabPosition).findViewById(R.id.tabTitle);

        if (text != null) {
            text.setTextColor(ContextCompat.getColor(this, (isTabSelected) ? R.color.main_style_color_ex : R.color.call_panel_text_color_black));
        }
    }


    /**
     * Builds pages from the shared title list. Position 0 is the brand wall and position 1 is the
     * advisors list; other positions get null. Each instantiated fragment is recorded so the
     * activity can reach it by position.
     */
    public static class ConsultationPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles;
        private final boolean advisorsOnly;
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        ConsultationPagerAdapter(FragmentManager fm, List<String> titles, boolean singleBrand) {
            super(fm);
            this.titles = titles;
            // Holds the singleBrand flag from ConsultationState; when true, the first page is
            // CallingBrandWallFragment instead of CallingBrandWallFragment2.
            this.advisorsOnly = singleBrand;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    if (advisorsOnly) {
                        return new CallingBrandWallFragment();
                    } else {
                        Bundle args = new Bundle();
                        args.putBoolean("ONLY_DEFAULT_BRAND", false);
                        CallingBrandWallFragment2 fragment2 = new CallingBrandWallFragment2();
                        fragment2.setArguments(args);
                        return fragment2;
                    }
                }

                case 1: {
                    return AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getValue());
                }
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can hand back an existing fragment without calling getItem, so
            // recording here covers both new and reused fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Reads the activity's shared title list, so the page count is 1 or 2 depending on
            // what setupTabs added.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        View createTabView(Activity activity, int position) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent, because TabLayout attaches the view when it becomes the
            // tab's custom view.
            View tabView = inflater.inflate(R.layout.vc_user_tab_title_layout, null);
            TextView tabTitle = (TextView) tabView.findViewById(R.id.tabTitle);
            tabTitle.setText(titles.get(position));

            return tabView;
        }
    }

    /**
     * The balance is hidden when the default brand costs 0 coins per minute or the test config
     * says so, and it is always hidden for anonymous users. Signed-in users then get the gift
     * check unless the intent sets NO_SHOW_POU.
     */
    private void updateBalance(boolean defaultBrand) {
        balanceHidden = defaultBrand || TestConfigHelper.getInstance().isBalanceHidden();
        balanceText.setText(String.valueOf(balance));
        balanceArea.setVisibility((balanceHidden || userInfo == null) ? View.GONE : View.VISIBLE);

        Long userId = AccountManager.getUserId();
        if (userId != null && !getIntent().getBooleanExtra("NO_SHOW_POU", false)) {
            checkPouGift(userId);
        }
    }

    /**
     * Finds the first gift group whose setting type and state match POU_ENTER_CONSULTATION and
     * fetches its details. If fetching fails for one group, the loop continues with the next
     * matching group. A detail is shown only when the stored entry count equals its enter-times
     * condition.
     */
    private void checkPouGift(final Long userId) {
        DoNetworkUser.listGiftGroup()
                .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>, Void, DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
                    @Override
                    protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run(DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> result) {
                        if (result != null && result.getData() != null) {
                            for (DoNetworkUser.GiftGroup group : result.getData()) {
                                if (group.getSetting() != null && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(group.getSetting().getType()) && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getState().equals(group.getSetting().getState())) {
                                    try {
                                        VideoConsultationUtility.VideoConsultLog.debug(TAG, "listGiftGroup result - type: " + group.getSetting().getType() + " on: " + group.getSetting().getState());
                                        return (DoNetworkUser.Result) DoNetworkUser.getGiftDetail(group.getId(), userId.longValue()).get();
                                    } catch (Throwable throwable) {
                                        reportError(new PromisedTask.TaskError(throwable));
                                        VideoConsultationUtility.VideoConsultLog.error(TAG, "something wrong when listGiftGroup: " + throwable);
                                    }
                                }
                            }
                        } else {
                            VideoConsultationUtility.VideoConsultLog.error(TAG, "listGiftGroup result is null");
                        }

                        // Reached when no group matched, when every matching fetch failed, or when
                        // the list was missing; the callback then treats null as no gift.
                        return null;
                    }
                })
                .then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object item) {
                        onResult((DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>) item);
                    }

                    // Shows at most one PouDialog. For example, with a stored count of 2 and a
                    // condition of 3, no dialog appears and the count becomes 3, so the next visit
                    // with the same condition shows it. If the activity no longer passes
                    // PermissionChecker, the count is left unchanged.
                    protected void onResult(DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> result) {
                        VideoConsultationUtility.VideoConsultLog.debug(TAG, "Times of entering VC user page: " + PreferenceHelper.getConsultationEnterTimes(userId));
                        if (!PermissionChecker.forActivity(VideoConsultationUserActivity.this).pass()) {
                            VideoConsultationUtility.VideoConsultLog.debug(TAG, "Already leave VideoConsultationUserActivity when GiftDetail result get");
                            return;
                        }

                        if (result != null && result.getData() != null) {
                            for (DoNetworkUser.GiftDetail detail : result.getData()) {
                                if (detail.getCondition() != null && PreferenceHelper.getConsultationEnterTimes(userId) == detail.getCondition().getEnterTimes() && !detail.isReceived()) {
                                    VideoConsultationUtility.VideoConsultLog.debug(TAG, "Call POUDialog");
                                    new PouDialog.Builder(VideoConsultationUserActivity.this, detail).setOnDismiss(() -> onPouDismissed(userId)).setCancelable(true).show();
                                    return;
                                }
                            }

                            VideoConsultationUtility.VideoConsultLog.debug(TAG, "Didn't fit conditions of calling POUDialog");
                            PreferenceHelper.increaseConsultationEnterTimes(userId);
                        } else {
                            VideoConsultationUtility.VideoConsultLog.error(TAG, "getGiftDetail result is null");
                            PreferenceHelper.increaseConsultationEnterTimes(userId);
                        }
                    }

                    // The entry count is raised only when the dialog closes. The balance and the
                    // first page's credit are then refreshed, since the gift may have changed
                    // them.
                    private void onPouDismissed(Long userId) {
                        PreferenceHelper.increaseConsultationEnterTimes(userId);
                        refreshUserInfo();
                        BaseCallFragment fragment = (BaseCallFragment) pagerAdapter.getFragment(0);
                        if (fragment != null) {
                            fragment.refreshCredit();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        // Only logs the error; the entry count is not increased, so a failed check
                        // does not use up a visit.
                        VideoConsultationUtility.VideoConsultLog.error(TAG, "listGiftGroup fail, task error: " + error);
                    }
                });
    }

    /**
     * Does nothing on the network for anonymous users or while the balance is hidden, and hides
     * the balance area instead. Otherwise it shows the area, fetches fresh user info, saves it to
     * the account, and recomputes the balance. For example, credit 10 plus time-limited coins 5
     * gives 15.
     */
    public void refreshUserInfo() {
        final Long userId = AccountManager.getUserId();
        if (userId != null && !balanceHidden) {
            setBalanceAreaVisible(true);
            final String token = AccountManager.getAccountToken();
            NetworkUser.getUserInfo(userId, userId, token)
                .then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object item) {
                        onResult((UserInfo) item);
                    }

                    protected void onResult(UserInfo result) {
                        if (result != null) {
                            userInfo = result;
                            AccountManager.saveAccount(token, result, false);
                            balance = (result.credit != null) ? CoinUtils.toLong(result.credit.credit) + CoinUtils.toLong(result.credit.timeLimitCoin) : 0;
                            balanceText.setText(String.valueOf(balance));
                        }
                    }
                });
        } else {
            setBalanceAreaVisible(false);
        }
    }

    /**
     * The rating appears only after at least 3 ratings. The average is computed with float
     * division and formatted in the default locale with at most one decimal. For example, a total
     * of 14 over 4 ratings gives 3.5, and 10 over 3 gives 3.3.
     */
    private void updateRating(DoNetworkUser.Stats stats) {
        if (stats != null && stats.getRatingCount() >= 3) {
            setRatingAreaVisible(true);
            float star = stats.getTotalScore() / (float) stats.getRatingCount();

            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(1);
            String rateString = formatter.format(star);
            ratingText.setText(String.valueOf(rateString));
        } else {
            setRatingAreaVisible(false);
        }
    }

    /**
     * The cart and shadow are shown only to users with called advisors. The one-time prompt
     * animation runs when the intent asks for it. The extra is removed so later resumes do not
     * replay the prompt.
     */
    private void updateCheckoutCart(ConsultationState state) {
        if (state == null || !state.isHasAdvisors()) {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
        } else {
            checkoutCartArea.setVisibility(View.VISIBLE);
            bottomBarShadow.setVisibility(View.VISIBLE);

            if (getIntent().getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
                getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
                shoppingCartPrompt.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.shopping_cart_prompt);
                shoppingCartPrompt.startAnimation(animation);
            }
        }
    }

    /**
     * Runs only while firstLoad is true, so later resumes do not rebuild the tabs. The balance
     * comes from the cached userInfo. A coinPerMinute of 0 on the default brand is passed as true,
     * which hides the balance.
     */
    private void initCredits(ConsultationState state) {
        if (firstLoad) {
            firstLoad = false;
            balance = (userInfo != null && userInfo.credit != null) ? CoinUtils.toLong(userInfo.credit.credit) + CoinUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
            updateBalance(state.getBrandResult().getCoinPerMinute() == 0);
            setupTabs(state);
        }
    }

    /**
     * Called only for signed-in users; it combines the cart visibility, a fresh balance request
     * and the rating from the loaded stats.
     */
    private void applyUserState(ConsultationState state) {
        updateCheckoutCart(state);
        refreshUserInfo();
        updateRating(state.stats);
    }

    /**
     * Reacts only to the single request and result code pair below; every other result is ignored
     * after the base handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 48144 || resultCode != 48256) {
            return;
        }

        // Account changed: re-check whether the user is a beauty advisor
        checkBAStatus();
    }

    /**
     * A signed-out account returns to the launcher. Otherwise the cached info is reloaded and
     * firstLoad is reset, so the load started by the following onResume rebuilds tabs and balance.
     * Any non-null isBA result sends the user to the launcher, and an error dialog does the same
     * on OK.
     */
    private void checkBAStatus() {
        final Long userId = AccountManager.getUserId();

        if (userId == null) {
            returnToLauncher();
            return;
        }

        userInfo = AccountManager.getUserInfo();
        firstLoad = true;

        DoNetworkBA.isBA(userId).then(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object item) {
                onResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) item);
            }

            protected void onResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                if (result != null && result.getResult() != null) {
                    returnToLauncher();
                }
            }
            @Override
            protected void onError(PromisedTask.TaskError error) {
                DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + error);
                VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (di, i) -> goToLauncher(di, i));
            }

            private void goToLauncher(DialogInterface dialog, int which) {
                returnToLauncher();
            }
        });
    }
}
