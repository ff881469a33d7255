/*
 * Shows one or two brand cards from which a logged-in user starts a video call with a brand, or
 * sets and cancels a reminder when the brand is offline or outside its service hours. onResume
 * either asks for login or runs loadBrandWall, which zips the init config, the server time and the
 * first brands on an io thread. On the main thread, applyBrandList picks the main and secondary
 * brands, updateBrandViews sets the credit state, and loadCallPageTitle fetches the title and then
 * binds and renders each BrandCardHolder. The load path fills fields shared across calls (credit,
 * canCallFree, serverTimeOffset, minAge, minAppVersion and the brand results), and startCall later
 * reads them to gate a call. Customer reviews rotate every five seconds, and the brands bound
 * while visible are reported as shown when the fragment pauses.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkMisc;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.CoinUtils;
import com.pf.common.utility.DateUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.AnalyticsTracker;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneCallingEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.dialogs.VideoFloatingDialog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.OneOnOneRemindService;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.CameraFeatureFlags;

import widget.dialogs.AlertDialog;

/**
 * refreshCredit and markSeen override the base class so the host can trigger them from outside
 * this fragment.
 */
public class CallingBrandWallFragment2 extends BaseCallFragment {
    private static final String TAG = "CallingBrandWallFragment";

    /**
     * Holds the review ticker, the intro-video load, the brand-wall load, the title load and the
     * remind toggles so onDestroy can dispose them together. Without it the five-second ticker
     * would keep writing to a destroyed view.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * hasBeenSeen gates reportBrandsShown and is written from onResume and markSeen. isRefreshing
     * stays true from the start of loadBrandWall until the zip finishes, and refreshListener
     * checks it to reject a second pull.
     */
    private volatile boolean hasBeenSeen, isRefreshing;
    /**
     * Maps brand id strings to whether that brand had someone online when it was first recorded.
     * The first value per id wins, and onPause clears the map.
     */
    private final Map<String, Boolean> brandSeenMap = new HashMap<>();
    /**
     * credit is the sum of the account's credit and timeLimitCoin, in coins. serverTimeOffset is
     * the server time minus the device clock; for example, a server time of 10,000 ms against a
     * device time of 7,000 ms gives 3,000, which is added to the device clock when checking
     * service hours.
     */
    private long credit, serverTimeOffset;
    /**
     * Both are decided once, on the first successful brand load. When canCallFree is true,
     * refreshCredit never fetches the balance.
     */
    private boolean canCallFree, isFirstLoad = true;

    /**
     * Read from the arguments in onCreateView. It chooses the layout, whether a secondary card
     * holder exists, and which brand image and service-hours format a card uses.
     */
    private boolean oneBrandOnly;
    private View mainPageView, introVideoPlayIcon, redDotView;
    private ImageView introVideoPreview;
    private TextView promptView, customerReviewView;
    private BrandCardHolder mainBrandHolder, secondaryBrandHolder;
    private UserInfo userInfo;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Until the first successful load, minAge is 0 and minAppVersion is null. startCall reads
     * both.
     */
    private int minAge;
    private String minAppVersion;
    /**
     * defaultBrand is the fallback a card offers when its own brand has nobody online. mainBrand
     * falls back to defaultBrand when the list is empty.
     */
    private DoNetworkBrand.BrandResult defaultBrand, mainBrand, secondaryBrand;

    @Override
    public void onResume() {
        Log.debug(TAG, this.getClass().getName() + " Lifecycle: onResume");
        super.onResume();

        // Captured here because reportBrandsShown only sends events when this flag is true.
        // markSeen can still raise it after resume.
        hasBeenSeen = getUserVisibleHint();
        Log.debug(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);

        // The account is re-read on every resume, so a login made on another screen reloads the
        // wall. When there is no account, the login flow loads the wall itself after a successful
        // login.
        userInfo = AccountManager.getUserInfo();
        if (userInfo == null) {
            promptLogin();
        } else {
            loadBrandWall();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flushes the brand-shown events gathered since the last pause and clears the map, so each
        // brand is reported at most once per visible session.
        reportBrandsShown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the review ticker and any pending load so that no callback touches views after
        // destruction.
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // refreshLayout comes from onCreateView, which runs before this callback, so the listener
        // can be attached here.
        initRefresh();

        // rotate customer reviews
        disposables.add(loadCustomerReviews()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::showCustomerReview, this::showCustomerReviewError));
    }

    /**
     * Runs on every tick with the next review. It formats the review into the customer_review
     * template and fades the view in from fully transparent.
     */
    private void showCustomerReview(final String review) throws Exception {
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), review)));
        fadeIn(customerReviewView);
    }

    /**
     * An empty review list or a network failure ends the stream here, so the default review set in
     * onCreateView stays on screen and no fade runs.
     */
    private void showCustomerReviewError(final Throwable error) throws Exception {
        Log.error(TAG, "Something wrong when get customer review.", error);
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
    }

    /**
     * Animates from 0 to 1 over one second and writes the alpha on each frame. With the
     * five-second review interval, each fade finishes well before the next review arrives.
     */
    private static void fadeIn(final View view) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
        animator.addUpdateListener(valueAnimator -> setAlphaFromAnimator(view, valueAnimator));
        animator.setTarget(view);
        animator.start();
    }

    private static void setAlphaFromAnimator(final View view, final ValueAnimator valueAnimator) {
        // The animated value is a Float because the animator is built with ofFloat.
        view.setAlpha((Float) valueAnimator.getAnimatedValue());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments, or a missing ONLY_DEFAULT_BRAND flag, select the two-brand layout.
        oneBrandOnly = getArguments() != null && getArguments().getBoolean("ONLY_DEFAULT_BRAND");
        final View view = oneBrandOnly ?
                inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false) :
                inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        mainPageView = view.findViewById(R.id.mainPage);
        promptView = (TextView) view.findViewById(R.id.prompt);
        customerReviewView = (TextView) view.findViewById(R.id.customerReview);
        // Sets the default review before the ticker emits, so the review line is never blank while
        // reviews load or after they fail.
        customerReviewView.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
        // Must follow the oneBrandOnly assignment above, because setupBrandViews decides from it
        // whether to build the secondary card.
        setupBrandViews(view);
        introVideoPreview = (ImageView) view.findViewById(R.id.introVideoPreview);
        introVideoPlayIcon = view.findViewById(R.id.introVideoPlayIcon);

        // Loads the init response only to wire the intro video. Failures go to the shared error
        // consumer, and the preview stays unwired.
        disposables.add(DoNetworkManager.load().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleIntroVideo, MainScheduler.ERROR_CONSUMER));

        return view;
    }

    /**
     * A cover is loaded only when its URL is non-empty, and the click handlers are attached only
     * when a video URL exists. With a cover but no video, the preview shows without a play icon
     * and ignores taps.
     */
    private void handleIntroVideo(final DoNetworkManager netMgr) throws Exception {
        if (null == netMgr || null == netMgr.initResponse || null == netMgr.initResponse.misc) {
            return;
        }
        final String introVideo = netMgr.initResponse.misc.introVideo;
        final String introCover = netMgr.initResponse.misc.introCover;
        if (!StringUtils.isEmpty(introCover)) {
            loadIntroCover(introCover, StringUtils.isEmpty(introVideo));
        }
        if (!StringUtils.isEmpty(introVideo)) {
            introVideoPreview.setOnClickListener(introVideoClickListener);
            introVideoPlayIcon.setOnClickListener(introVideoClickListener);
        }
    }

    private void loadIntroCover(final String introCover, final boolean noIntroVideo) {
        // The play icon is shown only when a video can be played.
        introVideoPlayIcon.setVisibility(noIntroVideo ? View.INVISIBLE : View.VISIBLE);
        // Caches both the source and the decoded image on disk. A failed load leaves the preview
        // as the layout set it.
        GlideImageLoader.with(this)
                        .load(introCover)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                introVideoPreview.setImageDrawable(drawable);
                            }

                            @Override
                            public void onLoadFailed(Drawable drawable) {
                            }
                        });
    }

    /**
     * Hides the preview and its play icon while the floating dialog plays the video, and restores
     * both when the dialog is dismissed. This listener is attached only when a video URL exists,
     * so restoring the icon is consistent with that.
     */
    private final View.OnClickListener introVideoClickListener = view -> {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.INTRO_VIDEO)
                .send();

        introVideoPreview.setVisibility(View.INVISIBLE);
        introVideoPlayIcon.setVisibility(View.INVISIBLE);

        new VideoFloatingDialog.ConsultationDialogBuilder(getActivity())
                .setOnDismiss(new Runnable() {
                    @Override
                    public void run() {
                        introVideoPreview.setVisibility(View.VISIBLE);
                        introVideoPlayIcon.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    };

    /**
     * Sends one BRAND_SHOW event per recorded brand id, with available true when the brand had
     * someone online when it was first recorded. The map is cleared even when nothing was sent, so
     * entries from an unseen session never leak into a later visible one.
     */
    private void reportBrandsShown() {
        if (!hasBeenSeen) {
            // no need to track
        } else {
            for (Map.Entry<String, Boolean> entry : brandSeenMap.entrySet()) {
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW)
                        .brandId(entry.getKey())
                        .available(entry.getValue())
                        .send();
            }
        }
        brandSeenMap.clear();
    }

    private void recordBrandSeen(final DoNetworkBrand.BrandResult brand) {
        // Only brands with enabled pocInfo are counted. The containsKey check keeps the first
        // availability value, so a brand first bound offline and then refreshed online before
        // pausing is reported as unavailable.
        if (brand != null && brand.getPocInfo() != null && brand.getPocInfo().isEnabled() && !brandSeenMap.containsKey(String.valueOf(brand.getBrandId()))) {
            brandSeenMap.put(String.valueOf(brand.getBrandId()), brand.getOnlineCount() > 0);
        }
    }

    private void setupBrandViews(View root) {
        final View remindPromptMain = root.findViewById(R.id.mainRemindMePopupPrompt);
        final View remindPromptSecondary = root.findViewById(R.id.secondaryRemindMePopupPrompt);
        // Both cards share one callback that hides both remind prompts, so acting on either card
        // dismisses the prompt on the other.
        final Runnable refreshCallback = () -> hideRemindPrompts(remindPromptMain, remindPromptSecondary);

        mainBrandHolder = new BrandCardHolder(
                root.findViewById(R.id.btnBrandCallMain),
                remindPromptMain,
                true,
                refreshCallback);
        if (!oneBrandOnly) {
            secondaryBrandHolder = new BrandCardHolder(
                    root.findViewById(R.id.btnBrandCallSecondary),
                    remindPromptSecondary,
                    false,
                    refreshCallback);
            redDotView = root.findViewById(R.id.redDotForPromoting);
            // The red dot shows unless markRemindTime stored a click today. It is evaluated only
            // when the views are created, so a click does not hide it until the view is recreated.
            setRedDotVisible(!DateUtils.isToday(PreferenceHelper.getPocBrandClickTime()));
        }
    }

    /**
     * In the one-brand layout the secondary prompt view can be null, while the main prompt is
     * expected to exist.
     */
    private static void hideRemindPrompts(final View remindPromptMain, final View remindPromptSecondary) {
        remindPromptMain.setVisibility(View.GONE);
        if (null != remindPromptSecondary) {
            remindPromptSecondary.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(final boolean visible) {
        // redDotView is only looked up in the two-brand layout, so in the one-brand layout this
        // method does nothing.
        if (redDotView == null) {
            return;
        }

        redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the reviews once, then ticks every five seconds starting at zero and maps each tick
     * to a review in turn. Both lambdas share reviewList: toReviewTicker fills it before the
     * interval starts, so pickReview never sees it empty.
     */
    private static Observable<String> loadCustomerReviews() {
        final List<String> reviewList = new ArrayList<>();

        return DoNetworkUser.getCustomerReviews(AccountManager.getAccountToken())
                .toSingle()
                .flatMapObservable(result -> toReviewTicker(reviewList, result))
                .map(period -> pickReview(reviewList, period));
    }

    /**
     * A null result or an empty review list fails the stream, which leads to
     * showCustomerReviewError and leaves the default text in place.
     */
    private static Observable<Long> toReviewTicker(final List<String> reviewList, final DoNetworkUser.Result result) throws Exception {
        if (null == result || CollectionUtils.isEmpty(result.getReviews())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }
        reviewList.addAll(result.getReviews());
        return Observable.interval(0L, 5L, TimeUnit.SECONDS);
    }

    private static String pickReview(final List<String> reviewList, Long period) throws Exception {
        Log.debug(TAG, "period: " + period + ", reviewList: " + reviewList);
        // The index wraps around the list. With three reviews, ticks 0, 1, 2, 3 and 4 pick entries
        // 0, 1, 2, 0 and 1. The modulo is taken on the long before the cast, so a large tick count
        // still gives a valid index.
        return reviewList.get((int) (period % reviewList.size()));
    }

    private void initRefresh() {
        // The pull-to-refresh layout may be absent from the inflated layout, in which case refresh
        // is simply not wired.
        if (null == refreshLayout) {
            return;
        }

        refreshLayout.setColorSchemeResources(
                R.color.bc_color_main_style,
                R.color.bc_color_main_style,
                R.color.bc_color_main_style,
                R.color.bc_color_main_style);

        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        // While a load is already running, a new pull only stops the spinner, so only one
        // brand-wall load is in flight at a time.
        if (!isRefreshing()) {
            loadBrandWall();
        } else {
            refreshLayout.setRefreshing(false);
        }
    };

    protected boolean isRefreshing() {
        return this.isRefreshing;
    }

    protected void setRefreshing(final boolean isRefreshing) {
        // Only clearing the flag touches the widget. Setting it to true leaves the spinner to the
        // pull gesture that is already showing it.
        this.isRefreshing = isRefreshing;
        if (!this.isRefreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void refreshCredit() {
        // Skipped for logged-out users and for free calls. Otherwise it fetches the user info
        // asynchronously, saves the account and recomputes credit, so a startCall made before this
        // returns compares against the value initCreditState set.
        final Long accountId = AccountManager.getUserId();
        if (accountId != null && !canCallFree) {
            final String token = AccountManager.getAccountToken();
            NetworkUser.getUserInfo(accountId, accountId, token).then(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object o) {
                    final UserInfo result = (UserInfo) o;
                    if (null != result) {
                        userInfo = result;
                        AccountManager.saveAccount(token, userInfo, false);
                        // userInfo.credit may be null
                        credit = (null != userInfo.credit) ? CoinUtils.toLong(userInfo.credit.credit) + CoinUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
                    }
                }
            });
        }
    }

    @Override
    public void markSeen() {
        Log.debug(TAG, "Set hasBeenSeen true");
        // Lets the host mark the fragment as seen after onResume, so the next onPause reports the
        // brands shown.
        hasBeenSeen = true;
    }

    private void openLauncher() {
        // Replaces this screen with the launcher and finishes the host activity. If the fragment
        // is detached, it does nothing.
        if (getActivity() == null) {
            return;
        }

        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * After a login, isBA decides where to go: a null result or a null inner result loads the
     * wall, and any other result goes to the launcher. A missing user id, a declined login or a
     * failed login also go to the launcher.
     */
    private void promptLogin() {
        CallEvents.source = "1to1call";
        AccountManager.requestLogin(getActivity(), getString(R.string.login_to_call_ba), new AccountManager.LoginCallback() {
            @Override
            public void onLoggedIn(String displayName) {
                Long userId = AccountManager.getUserId();
                if (userId == null) {
                    openLauncher();
                    return;
                }

                DoNetworkBA.isBA(userId).then(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object result) {
                        handleResult((DoNetworkBA.Result) result);
                    }

                    protected void handleResult(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result == null || result.getResult() == null) {
                            loadBrandWall();
                        } else {
                            // user is ba
                            openLauncher();
                        }
                    }

                    @Override
                    protected void onError(final PromisedTask.TaskError error) {
                        // A failed BA check shows the error dialog, whose button leads to the
                        // launcher. If the fragment is already detached, no dialog is shown.
                        DoNetworkManager.getLogger().e(TAG, "[onError]isBA:" + error);
                        if (getActivity() != null) {
                            VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> openLauncher());
                        }
                    }
                });
            }

            @Override
            public void onNotLoggedIn() {
                openLauncher();
            }

            @Override
            public void onLoginFailed() {
                openLauncher();
            }
        });
    }

    /**
     * Queries config, server time and brands off the main thread, then renders the wall on the UI thread.
     */
    private void loadBrandWall() {
        // enter loading state
        setRefreshing(true);

        // Each early return clears the loading state set just above, so a later pull can load
        // again.
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // The zip waits for all three requests. Any failure, including the exceptions thrown by
        // combineBrandData, goes to onBrandLoadError, and doFinally clears the loading state after
        // either outcome.
        disposables.add(Single.zip(
                DoNetworkManager.load().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2).toSingle(),   // first 2 brands
                this::combineBrandData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::onBrandsLoaded)
                .subscribe(this::applyBrandList, this::onBrandLoadError));
    }

    /**
     * Runs on the io thread as the zip function. It writes serverTimeOffset, minAppVersion and
     * minAge before the main-thread consumer renders, and it rejects the combined result when
     * 1-on-1 is off or the default brand is missing.
     */
    private DoNetworkBrand.ListBrandResult combineBrandData(final DoNetworkManager doNetworkManager,
                                                            final DoNetworkMisc.ServerTime time,
                                                            final DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        serverTimeOffset = time.getTime() - System.currentTimeMillis();

        // 1-on-1 check
        if (!isOneOnOneSupported(doNetworkManager)) {
            // onBrandLoadError checks for this exception type to show the not-supported dialog.
            // Every other failure only gets the generic error path.
            throw new IllegalStateException("1 on 1 not supported");
        }

        // 1-on-1 min app version required
        minAppVersion = doNetworkManager.initResponse.misc.appVer.minimum;
        // The misc and appVer fields are non-null here because isOneOnOneSupported checked them
        // just above.
        minAge = doNetworkManager.initResponse.misc.minAge;

        // 1-on-1 brand list
        if (null == listBrandResult || null == listBrandResult.getDefaultBrand()) {
            // A missing default brand is fatal because bind, updateBrandViews and the call
            // listener all read it.
            throw new IllegalArgumentException("ListBrandResult is null");
        }

        return listBrandResult;
    }

    private void onBrandsLoaded() throws Exception {
        // Runs from doFinally after success, failure or disposal of the brand-wall load.
        DoNetworkManager.getLogger().d(TAG, "initUI listBrands done");
        setRefreshing(false);
    }

    private void applyBrandList(final DoNetworkBrand.ListBrandResult result) throws Exception {
        defaultBrand = result.getDefaultBrand();
        if (CollectionUtils.isEmpty(result.getBrands())) {
            // With an empty list, the default brand fills the main card and secondaryBrand is left
            // as it was.
            mainBrand = defaultBrand;
        } else {
            mainBrand = result.getBrands().get(0);
            // In two-brand layouts the secondary card takes the second list entry, or stays unbound
            // when the list has only one. The query asks for 2 brands.
            if (!oneBrandOnly) {
                // For example, a list holding only brand A in the two-brand layout gives main A
                // and secondary null. The secondary card then renders as a disabled call button.
                secondaryBrand = result.getBrands().size() > 1 ? result.getBrands().get(1) : null;
            }
        }

        // Rendering happens through updateBrandViews, which ends in loadCallPageTitle, whose
        // doFinally binds the cards.
        updateBrandViews();
    }

    private void loadCallPageTitle(final boolean customerReviewOnly){
        if (getActivity() == null) {
            return;
        }

        // Requests the CALL_PAGE_TITLE text in the device locale. doFinally shows the page and
        // binds the cards whether or not the title arrives, so the cards never wait on server
        // text. Passing customerReviewOnly as true renders every card as a disabled call button.
        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE),
                DateUtils2.getLocaleCode())
                .toSingle()
                .map(CallingBrandWallFragment2::extractTitle)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> showBrandContent(customerReviewOnly))
                .subscribe(this::setCallPageTitle, this::onTitleError));
    }

    private static String extractTitle(final DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        // Only the first returned text is used. A null response, an empty list or an empty value
        // throws, so onTitleError shows the bundled prompt instead.
        if (null == serverTexts || CollectionUtils.isEmpty(serverTexts.getTexts()) ||
                TextUtils.isEmpty(serverTexts.getTexts().get(0).getValue())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }

        return serverTexts.getTexts().get(0).getValue();
    }

    private void showBrandContent(final boolean customerReviewOnly) throws Exception {
        // The main page stays hidden until the first title request settles, on either success or
        // error.
        mainPageView.setVisibility(View.VISIBLE);
        bindBrandViews(customerReviewOnly);
    }

    private void setCallPageTitle(final String theCallPageTitleFromServer) throws Exception {
        Log.debug(TAG, "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptView.setText(theCallPageTitleFromServer);
    }

    private void onTitleError(final Throwable throwable) throws Exception {
        Log.error(TAG, "Something wrong when getServerText", throwable);
        // Shows the bundled prompt as HTML so its markup is rendered.
        promptView.setText(Html.fromHtml(ResourceUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private void updateBrandViews() {
        if (getActivity() == null) {
            return;
        }

        // initCreditState must run before refreshCredit, because refreshCredit uses canCallFree to
        // decide whether to fetch the balance at all.
        initCreditState(defaultBrand.getCredit() == 0);
        refreshCredit();
        loadCallPageTitle(false);
    }

    private void initCreditState(final boolean canCallFreeInit) {
        // Only the first load computes credit and canCallFree. Later refreshes keep canCallFree
        // and leave credit updates to refreshCredit. For example, a default brand costing 0 sets
        // canCallFree to true for the life of the fragment.
        if (isFirstLoad) {
            isFirstLoad = false;

            // If userInfo or its credit is null, credit starts at 0 until refreshCredit returns.
            credit = (null != userInfo && null != userInfo.credit)
                    ? CoinUtils.toLong(userInfo.credit.credit) + CoinUtils.toLong(userInfo.credit.timeLimitCoin)
                    : 0;

            // free call if the default brand is free or the test config allows it
            canCallFree = canCallFreeInit || TestConfigHelper.getInstance().isVideoConsultationFree();
        }
    }

    private void bindBrandViews(final boolean customerReviewOnly) {
        // Both cards are bound with the server-corrected clock, so service-hour checks do not
        // depend on the device time. Each bound brand is then recorded for the brand-shown report.
        // The remind flow also calls this method to redraw after a toggle.
        mainBrandHolder.bind(mainBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
        mainBrandHolder.render(customerReviewOnly);
        recordBrandSeen(mainBrand);
        if (!oneBrandOnly) {
            secondaryBrandHolder.bind(secondaryBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
            secondaryBrandHolder.render(customerReviewOnly);
            recordBrandSeen(secondaryBrand);
        }
    }

    public void showRemindDialog(boolean isSetRemind, DialogInterface.OnClickListener callback) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The title appears only when a reminder was just set. Cancelling a reminder shows
            // only the message. The callback runs when OK is pressed, and the remind listener uses
            // it to clear its busy flag.
            if (isSetRemind) {
                builder.setTitle(R.string.reminded_register_title);
            } else {
                builder.withoutTitle();
            }

            builder.setMessage((isSetRemind ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt))
                    .setPositiveButton(R.string.dialog_Ok, callback)
                    .setCancelable(false)
                    .show();
        }
    }

    private void onBrandLoadError(final Throwable error) {
        if (getActivity() == null) {
            return;
        }

        // The not-supported dialog is shown in addition to, not instead of, the retry path below.
        if (error instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }

        DoNetworkManager.getLogger().e(TAG, "[onError] initUI listBrands: " + error);

        // Posted to the UI thread so the title reload and the error dialog run on the main thread.
        Globals.runOnUiThread(this::retryLoad);
    }

    private void retryLoad() {
        // reload the call page title and show the wall
        loadCallPageTitle(true);

        // The generic error dialog is shown on every load failure, after the title reload that
        // displays the cards in their disabled look.
        VideoConsultationUtility.showErrorDialog(getActivity());
    }

    /**
     * Each check that fails shows its own dialog and stops, in this order: network, minimum app
     * version, login, age, then call permissions. After permission is granted, the brand's credit
     * cost is compared with the user's credit.
     */
    private void startCall(final Activity activity, final DoNetworkBrand.BrandResult theBrand, final boolean isCallDefaultBrand) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(activity);
            return;
        }

        // check min app version
        if (VideoConsultationUtility.isAppVersionOutdated(minAppVersion)) {
            VideoConsultationUtility.showUpgradeDialog(activity, null);
            return;
        }

        // guest mode
        if (userInfo == null) {
            promptLogin();
            return;
        }

        // check age
        final int age = AccountManager.getUserAge(new Date());
        // minAge comes from the init response, so it is 0 until a brand load succeeds.
        if (age < minAge) {
            VideoConsultationUtility.showMessageDialog(activity, String.format(getString(R.string.min_age_prompt), minAge), null);
            return;
        }

        // check permission
        final PermissionRequest request = VideoConsultationUtility.createCallPermissionBuilder(activity).build();
        // Only onGranted continues to a call. Errors from the permission flow go to the shared
        // error consumer.
        request.request().subscribe(new PermissionRequest.FlowCallback(request) {
            @Override
            public void onGranted() {
                final int brandCredit = theBrand.getCredit();
                // A brand that costs 0 credits is called directly, even when the user's credit is
                // 0.
                if (brandCredit == 0) {
                    requestCall(userInfo, theBrand, isCallDefaultBrand);
                } else {
                    // prompt a dialog if
                    // 1. credit is less than the brand credit
                    // 2. credit covers fewer than 5 times the brand credit
                    if (credit < brandCredit) {
                        VideoConsultationUtility.showInsufficientBalanceDialog(activity, null, null);
                    } else {
                        // Integer division, with a brand costing 20: a credit of 15 shows the
                        // insufficient-balance dialog, 60 or 99 (quotient 3 or 4) shows the
                        // low-balance dialog whose positive button places the call, and 100 calls
                        // directly.
                        if (credit / brandCredit < 5) {
                            VideoConsultationUtility.showLowBalanceDialog(activity, null, (dialog, which) -> requestCall(userInfo, theBrand, isCallDefaultBrand), credit, brandCredit);
                        } else {
                            requestCall(userInfo, theBrand, isCallDefaultBrand);
                        }
                    }
                }
            }
        }, MainScheduler.ERROR_CONSUMER);
    }

    private void requestCall(final UserInfo userInfo, final DoNetworkBrand.BrandResult theBrand, final boolean isCallDefaultBrand) {
        // The activity is captured before the async request, so callNetworkCall can finish it even
        // after the call id arrives.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Fetches a new call id, then builds and starts the meeting on the main thread. Errors go
        // to the shared error consumer.
        DoNetworkCall.requestCallId()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> callNetworkCall(activity, userInfo, response, theBrand, isCallDefaultBrand), MainScheduler.ERROR_CONSUMER);
    }

    private void callNetworkCall(final Activity activity, final UserInfo userInfo,
                                 final DoNetworkCall.GetCallIdResponse callIdResponse,
                                 final DoNetworkBrand.BrandResult theBrand,
                                 final boolean isCallDefaultBrand) throws Exception {
        // Marks whether this call came through the default-brand fallback, so the calling screen
        // can report the page it came from.
        YMKOneToOneCallingEvent.previousPage = (isCallDefaultBrand?
                YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE :
                YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE).name;
        // guest only when there is no user info but a guest id and token
        final boolean isGuest = userInfo == null &&
                callIdResponse != null &&
                callIdResponse.getGuestId() != -1 &&
                !StringUtils.isEmpty(callIdResponse.getGuestToken());
        // Stops with a toast when there is neither a user nor guest credentials, or when the
        // response has no call id.
        if (!isGuest && userInfo == null || StringUtils.isEmpty(callIdResponse.getCallId())) {
            ToastUtils.show("Something wrong. !isGuest && userInfo == null");
            return;
        }
        final MeetingInfo.Builder builder = new MeetingInfo.Builder();
        // The brand code and live-chat URL are passed only for brands with enabled pocInfo, and
        // are empty strings otherwise. A missing logo becomes an empty string. freeCall is true
        // when the brand costs 0 credits.
        final MeetingInfo meetingInfo = builder
                .callId(callIdResponse.getCallId())
                .guest(isGuest)
                .incoming(false)
                .userId(isGuest ? callIdResponse.getGuestId() : userInfo.id)
                .sessionKey(isGuest ? callIdResponse.getGuestToken() : AccountManager.getAccountToken())
                .displayName(isGuest ? AppContext.getContext().getString(R.string.guest_caller) : userInfo.displayName)
                .brandId(String.valueOf(theBrand.getBrandId()))
                .defaultBrandId(String.valueOf(defaultBrand.getBrandId()))
                .setType(0)
                .brandName(theBrand.getBrandInfo().getName())
                .brandLogo(theBrand.getBrandInfo().getLogo() != null ? theBrand.getBrandInfo().getLogo() : "")
                .freeCall(theBrand.getCredit() == 0)
                .brandCode(theBrand.getPocInfo() != null && theBrand.getPocInfo().isEnabled() ? theBrand.getPocInfo().getBrandCode() : "")
                .liveChatUrl(theBrand.getPocInfo() != null && theBrand.getPocInfo().isEnabled() ? theBrand.getPocInfo().getLiveChatUrl() : "")
                .build();
        VideoConsultationUtility.startMeeting(getActivity(), meetingInfo, false);
        // The activity that hosted the wall is finished once the meeting is launched.
        activity.finish();
    }

    /**
     * All conditions must hold: an init response with a non-empty minimum app version,
     * consultation enabled, and the camera runtime feature flag on. If any fails, combineBrandData
     * throws the IllegalStateException that leads to this dialog.
     */
    private static boolean isOneOnOneSupported(final DoNetworkManager doNetworkManager) {
        return doNetworkManager != null &&
                doNetworkManager.initResponse != null &&
                doNetworkManager.initResponse.misc != null &&
                doNetworkManager.initResponse.misc.appVer != null &&
                !TextUtils.isEmpty(doNetworkManager.initResponse.misc.appVer.minimum) &&
                doNetworkManager.initResponse.enableConsult &&
                CameraFeatureFlags.canUseRuntimeFeature();
    }

    private static void showNotSupportedDialog(final Activity activity) {
        // The dialog is shown only when the permission check passes for the activity. Otherwise
        // nothing is shown.
        if (PermissionChecker.forActivity(activity).pass()) {
            new AlertDialog.Builder(activity)
                    .withoutTitle()
                    .setMessage(R.string.not_support_video_consultation)
                    .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> exitOnNotSupported(activity, dialog, which))
                    .show();
        }
    }

    private static void exitOnNotSupported(final Activity activity, DialogInterface dialog, int which) {
        // The OK button is the only way out: it goes to the home screen and finishes the current
        // activity.
        dialog.dismiss();
        ActivityLauncher.launchHome(activity);
        activity.finish();
    }

    /**
     * Holds the views of one card, picking the main or secondary view ids. bind computes the
     * availability and service-time state, render chooses between the call look and the remind
     * look, and the whole card root receives the click for the chosen mode.
     */
    private class BrandCardHolder {
        /**
         * In the two-brand layout, the remind popup prompt is shown only on the card that is not
         * main.
         */
        private final boolean isMain;
        private final ImageView brandImage, icon;
        private final TextView callNow, remindMe, brandName, serviceHours, liveChatLink;
        private final View root, servicePromptMask, descriptionContainer, remindPrompt;
        private final Runnable refreshCallback;

        /**
         * Both are written by bind and read by render, the click listeners and the live-chat link,
         * so render must follow bind.
         */
        private DoNetworkBrand.BrandResult brand;
        private boolean available, inServiceTime;

        BrandCardHolder(final View root, final View remindPrompt, Boolean isMain, final Runnable refreshCallback) {
            this.root = root;
            this.isMain = isMain;
            this.remindPrompt = remindPrompt;
            this.refreshCallback = refreshCallback;

            if (isMain) {
                brandImage = (ImageView) root.findViewById(R.id.mainBrandImage);
                callNow = (TextView) root.findViewById(R.id.mainCallNow);
                remindMe = (TextView) root.findViewById(R.id.mainRemindMe);
                servicePromptMask = root.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = root.findViewById(R.id.mainDescriptionContainer);
                brandName = (TextView) root.findViewById(R.id.mainBrandName);
                icon = (ImageView) root.findViewById(R.id.mainIcon);
                serviceHours = (TextView) root.findViewById(R.id.mainServiceHours);
                liveChatLink = (TextView) root.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = (ImageView) root.findViewById(R.id.secondaryBrandImage);
                callNow = (TextView) root.findViewById(R.id.secondaryCallNow);
                remindMe = (TextView) root.findViewById(R.id.secondaryRemindMe);
                servicePromptMask = root.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = root.findViewById(R.id.secondaryDescriptionContainer);
                brandName = (TextView) root.findViewById(R.id.secondaryBrandName);
                icon = (ImageView) root.findViewById(R.id.secondaryIcon);
                serviceHours = (TextView) root.findViewById(R.id.secondaryServiceHours);
                liveChatLink = (TextView) root.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        /**
         * available treats the card as callable when the default brand has someone online, because
         * the call click falls back to the default brand. For example, 0 online for the brand and
         * 2 for the default brand gives true, while 0 for both gives the remind look.
         */
        void bind(final DoNetworkBrand.BrandResult brand,
                  final DoNetworkBrand.BrandResult defaultBrand,
                  final long nowMs) {
            this.brand = brand;
            if (null == brand || null == defaultBrand) {
                available = false;
                inServiceTime = false;
            } else {
                // If both the non default brand and default brand not available at the same time.
                // We activate its remind me status.
                available = brand.getOnlineCount() > 0 || defaultBrand.getOnlineCount() > 0;
                // nowMs is the device time plus serverTimeOffset, as passed in by bindBrandViews.
                inServiceTime = VideoConsultationUtility.isInServiceHours(brand.getServicePeriod(), nowMs);
            }
        }

        private void render(final boolean customerReviewOnly) {
            // A null brand, such as an unbound secondary card, or a failed load both produce the
            // disabled call look.
            if (brand == null || customerReviewOnly) {
                // Brand state unknown: show the call button on a disabled background.
                renderCallNow(true);
                return;
            }

            // The brand name is always set. The image comes from the single-brand URL in the
            // one-brand layout and from the dual-brand URL otherwise. An empty URL hides the image
            // but keeps its space, and without pocInfo the image is left untouched.
            brandName.setText(brand.getBrandInfo().getName());
            if (brand.getPocInfo() != null) {
                if (oneBrandOnly) {
                    if (TextUtils.isEmpty(brand.getPocInfo().getSingleBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getPocInfo().getSingleBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (TextUtils.isEmpty(brand.getPocInfo().getDualBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getPocInfo().getDualBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The call look needs both conditions. Inside service hours with nobody online for the
            // brand or the default brand, the card still shows the remind look.
            if (inServiceTime && available) {
                renderCallNow(false);
            } else {
                renderRemind();
            }
        }

        private void renderCallNow(final boolean customerReview) {
            // In the disabled case the brand can be null, so the brand code falls back to an empty
            // string. The click is still wired, and BrandCallClickListener simply returns when the
            // brand is null.
            icon.setImageResource(R.drawable.ico_1on1_phone_white_m);
            servicePromptMask.setVisibility(View.GONE);
            callNow.setVisibility(View.VISIBLE);
            remindMe.setVisibility(View.GONE);

            // click anywhere to call brand
            root.setOnClickListener(new DelayedClickListener(new BrandCallClickListener(brand), this::markRemindTime));
            final String brandCode = (brand != null && brand.getPocInfo() != null && brand.getPocInfo().isEnabled()) ? brand.getPocInfo().getBrandCode() : "";
            descriptionContainer.setBackgroundColor(customerReview ?
                                                    getResources().getColor(R.color.call_btn_disable_background) :
                                                    VideoConsultationUtility.POCBrand.of(brandCode).getColor());

            // Passing false hides both remind prompts without hiding future popups.
            finishAction(false);
        }

        private void renderRemind() {
            // The reminded state is read when the card is rendered, so a reminder set elsewhere
            // shows the next time this card renders.
            final String brandId = String.valueOf(this.brand.getBrandId());

            final boolean isReminded = OneOnOneRemindService.isReminded(brandId);

            // Click anywhere to remind me
            root.setOnClickListener(new DelayedClickListener(new RemindMeClickListener(brandId), this::onRemindClick));

            servicePromptMask.setVisibility(View.VISIBLE);
            // The service-hours text is split on ", " and the first two parts are joined with a
            // comma and a line break. For example, "Mon-Fri 9-18, Sat 10-16" becomes "Mon-Fri
            // 9-18," then "Sat 10-16" on a second line.
            final String[] hours = brand.getServiceHours().split(", ");
            final String serviceHoursStr = hours[0] + ",\n" + hours[1];
            String brandCode = null;
            // Reading the brand code inside the try leaves it null when the brand has no pocInfo.
            try {
                brandCode = brand.getPocInfo().getBrandCode();
            } catch (Throwable ignored) {
            }
            // The one-brand layout formats only the hours. The two-brand layout also includes the
            // brand name, so a reader can tell which card the hours belong to.
            serviceHours.setText(oneBrandOnly ?
                                 VideoConsultationUtility.POCBrand.of(brandCode).formatServiceHours(serviceHoursStr) :
                                 VideoConsultationUtility.POCBrand.of(brandCode).formatServiceHoursWithBrand(serviceHoursStr, brand.getBrandInfo().getName()));
            bindLiveChat();
            callNow.setVisibility(View.GONE);
            remindMe.setVisibility(View.VISIBLE);
            // A reminded brand shows a check icon on the disabled background. A brand that is not
            // reminded shows a bell on the highlighted background.
            if (isReminded) {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.call_btn_disable_background));
                icon.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(getResources().getColor(R.color.rating_submit));
                icon.setImageResource(R.drawable.ico_1on1_bell_white_m);
            }

            // The prompt appears only when this brand is not reminded, the user has not hidden
            // popups, and the card is either the sole card or the secondary card. render never
            // hides it; the shared refresh callback does.
            if (!isReminded &&
                    !PreferenceHelper.isRemindMePopupHidden() &&
                    (oneBrandOnly || !isMain)) {
                remindPrompt.setVisibility(View.VISIBLE);
            }
        }

        private void onRemindClick() {
            // Runs before RemindMeClickListener through DelayedClickListener. It also hides remind
            // popups permanently through the preference.
            markRemindTime();
            finishAction(true);
        }

        private void bindLiveChat() {
            final Activity activity = getActivity();
            // The link is shown only for brands with enabled pocInfo and a non-empty chat URL
            // while the fragment is attached. The click is wrapped by PermissionChecker.guard.
            if (brand.getPocInfo() == null ||
                    !brand.getPocInfo().isEnabled() ||
                    TextUtils.isEmpty(brand.getPocInfo().getLiveChatUrl()) ||
                    activity == null) {
                liveChatLink.setVisibility(View.GONE);
                return;
            } else {
                liveChatLink.setVisibility(View.VISIBLE);
            }

            liveChatLink.setOnClickListener(PermissionChecker.guard(PermissionChecker.forActivity(activity), view -> openLiveChat(activity, view)));
        }

        private void openLiveChat(final Activity activity, View view) {
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.EL_WEB_MESSAGE)
                    .send();
            // Read at click time from the brand this card was last bound to.
            final String liveChatUrl = brand.getPocInfo().getLiveChatUrl();

            // back target of the web viewer
            final Intent defaultBackTarget = new Intent(AppContext.getContext(), VideoConsultationUserActivity.class);
            // The back-target intent is passed to the web viewer under a key taken from a string
            // resource, together with the chat URL and title.
            defaultBackTarget.putExtra("NO_SHOW_POU", true);

            final Intent i = new Intent(activity, WebViewerExActivity.class);
            i.putExtra("RedirectUrl", liveChatUrl)
                    .putExtra("Title", AppContext.getContext().getResources().getString(R.string.el_live_chat_title))
                    .putExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_INTENT), defaultBackTarget);
            activity.startActivity(i);
        }

        private void markRemindTime() {
            // Only clicks on brands with enabled pocInfo are stored. setupBrandViews reads this
            // time to hide the red dot for the rest of that day.
            if (null != brand && null != brand.getPocInfo() && brand.getPocInfo().isEnabled()) {
                PreferenceHelper.setPocBrandClickTime(System.currentTimeMillis());
            }
        }

        private void finishAction(final boolean needHideRemindMePopup) {
            if (needHideRemindMePopup) {
                // When set, the preference keeps remind popups hidden on later renders.
                PreferenceHelper.setRemindMePopupHidden(true);
            }

            // Hides the remind prompts on both cards.
            refreshCallback.run();
        }

        /**
         * Captures the brand at render time but reads defaultBrand from the fragment at click
         * time. A click has three outcomes: call this brand, offer the default brand, or report
         * that nobody is available.
         */
        private class BrandCallClickListener implements View.OnClickListener {
            private final DoNetworkBrand.BrandResult brand;

            BrandCallClickListener(DoNetworkBrand.BrandResult brand) {
                this.brand = brand;
            }

            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                if (activity == null || brand == null || defaultBrand == null) {
                    return;
                }

                // Call this brand
                if (brand.getOnlineCount() > 0) {
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                            .available(true)
                            .brandId(String.valueOf(brand.getBrandId()))
                            .send();
                    startCall(activity, brand, false);
                    return;
                }

                // BA of this brand are busy
                // Call default brand
                if (defaultBrand.getOnlineCount() > 0) {
                    // The brand has nobody online but the default brand does, so a dialog offers
                    // to call the default brand instead. Both events are logged under the clicked
                    // brand's id.
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                            .available(false)
                            .brandId(String.valueOf(brand.getBrandId()))
                            .send();
                    new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.SHOW)
                            .brandId(String.valueOf(brand.getBrandId()))
                            .send();
                    new AlertDialog.Builder(getActivity())
                            .withoutTitle()
                            .setMessage(Html.fromHtml(String.format(ResourceUtils.getString(R.string.check_if_need_call_default_brand),
                                                           brand.getBrandInfo().getName())))
                            .setPositiveButton(R.string.call_now, this::confirmCallOtherBrand)
                            .setNegativeButton(R.string.later, null)
                            .setCancelable(false)
                            .show();
                    return;
                }

                // Both brands are busy.
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                        .available(false)
                        .brandId(String.valueOf(brand.getBrandId()))
                        .send();
                // Default brand also not available. Show the error message.
                new AlertDialog.Builder(activity)
                        .withoutTitle()
                        .setMessage(Html.fromHtml(String.format(ResourceUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand),
                                                       brand.getBrandInfo().getName())))
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .setCancelable(false)
                        .show();
            }

            private void confirmCallOtherBrand(DialogInterface dialog, int which) {
                // Logged under the clicked brand's id, while startCall places the call to the
                // default brand with the fallback flag set to true.
                new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.CALL_NOW)
                        .brandId(String.valueOf(brand.getBrandId()))
                        .send();
                startCall(getActivity(), defaultBrand, true);
            }
        }

        /**
         * A new listener is created on each remind render, so busy and remind last only as long as
         * this card's current rendering.
         */
        private class RemindMeClickListener implements View.OnClickListener {
            private final String brandId;
            private boolean busy, remind;

            RemindMeClickListener(final String brandId) {
                this.brandId = brandId;
            }

            @Override
            public void onClick(View v) {
                // The reminded state is evaluated on the click thread when Single.just is built,
                // while the toggle itself runs on io. A filtered-out result becomes false through
                // toSingle, and afterRemind then does nothing.
                disposables.add(Single.just(OneOnOneRemindService.isReminded(brandId))
                        .flatMap((Function<Boolean, SingleSource<Boolean>>) this::toggleRemind)
                        .filter((Predicate<Boolean>) this::checkRemindResult)
                        .toSingle(false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::afterRemind, this::onRemindError));
            }

            private SingleSource<Boolean> toggleRemind(final Boolean isReminded) throws Exception {
                // Guards against overlapping toggles from repeated taps. Busy stays true until the
                // user dismisses the confirmation or error dialog, or the service reports no change,
                // so a second tap in that window yields false and changes nothing.
                if (busy) {
                    return Single.just(false);
                }

                busy = true;
                // Records the intended new state, which checkRemindResult later compares with the
                // stored state.
                remind = !isReminded;

                if (remind) {
                    AnalyticsTracker.getInstance().logEvent("BA1on1_remind_me_click");

                    AnalyticsTracker.getInstance().logFeature("BA11");

                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME)
                            .brandId(brandId)
                            .send();
                    // If the service reports no change, busy is cleared at once so another tap can
                    // retry.
                    return Single.wrap(OneOnOneRemindService.remind(brandId)).doOnSuccess(this::clearBusyIfUnchanged);
                } else {
                    AnalyticsTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                    new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER)
                            .brandId(brandId)
                            .send();
                    return Single.wrap(OneOnOneRemindService.cancelRemind(brandId)).doOnSuccess(this::clearBusyIfUnchanged);
                }
            }

            private void clearBusyIfUnchanged(final Boolean success) {
                if (!success) {
                    busy = false;
                }
            }

            private boolean checkRemindResult(final Boolean setRemindSuccess) throws Exception {
                // A false result from the service, or the busy short-circuit, ends here quietly.
                // No dialog is shown; a false result from the service has already cleared busy.
                if (!setRemindSuccess) {
                    return false;
                }

                // Check if the remindMe flag has changed successfully.
                if (remind != OneOnOneRemindService.isReminded(brandId)) {
                    // The service reported success but the stored state differs from the intent.
                    // The exception routes to onRemindError, which shows the error dialog and
                    // clears busy when it is dismissed.
                    throw new IllegalStateException("The action result not meets the expectation.");
                }

                return remind != OneOnOneRemindService.isReminded(brandId) ? false : true;
            }

            private void afterRemind(final Boolean result) throws Exception {
                if (!result) {
                    return;
                }

                // Redraws both cards for the new state before confirming. The redraw also installs
                // a fresh listener on this card.
                bindBrandViews(false);
                showRemindDialog(remind, this::resetBusy);
            }

            private void resetBusy(DialogInterface dialog, int which) {
                busy = false;
            }

            private void onRemindError(final Throwable throwable) throws Exception {
                Log.debug(TAG, "Click Remind Me button fail, throwable: " + throwable);
                // Shows the error dialog, and busy is cleared when the user presses its button.
                VideoConsultationUtility.showErrorDialog(getActivity(), this::resetBusyOnDismiss);
            }

            private void resetBusyOnDismiss(DialogInterface dialog, int which) {
                busy = false;
            }
        }

        /**
         * Runs the side action first, then the wrapped listener, on the same click and without any
         * delay. The call and remind paths use it to record the click time or hide prompts before
         * their main work.
         */
        private class DelayedClickListener implements View.OnClickListener {
            private final View.OnClickListener listener;
            private final Runnable action;

            DelayedClickListener(final View.OnClickListener listener, final Runnable action) {
                this.action = action;
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                action.run();
                listener.onClick(v);
            }
        }
    }
}
