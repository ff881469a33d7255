/*
 * Shows the history of one-to-one video consultations with one other person, who is either a
 * beauty advisor (when the arguments carry BA info) or a customer (when they carry customer info).
 * onActivityCreated decodes the URL-encoded JSON arguments and setupRecyclerView builds a
 * FlexibleAdapter with that person as a scrollable header card. Endless scrolling and
 * pull-to-refresh both lead to refresh and loadCallHistory, which page through the server history
 * with the shared cursor. Each page is shown first with placeholder product rows and rebuilt once
 * the product looks arrive. The loadingHistory and loadingTarget flags keep a new refresh from
 * starting while one is in flight, and a pending guest call freezes the list and blocks every
 * click.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.history;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.utility.doserver.CallFeeUtility;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkBA;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkUser;
import com.cyberlink.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.cyberlink.you.activity.ChatDialogActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.Gson;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.google.common.base.Preconditions;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlParams;
import com.pf.common.utility.ViewGroupUtils;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.IntentSenderHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKLiveCamEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneCallingEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneConsultationEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneContinueWithoutAccountEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKOneToOneHistory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.CallingHistoryActivity;

import widget.PfImageView;
import widget.dialogs.AlertDialog;

public class CallingHistoryFragment extends Fragment
        implements eu.davidea.flexibleadapter.FlexibleAdapter.EndlessScrollListener, eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {
    private static final String TAG = "CallingHistoryFragment";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.US keeps
     * the abbreviated month and the AM/PM marker in English whatever the device language, giving
     * section titles of day, short month, year and 12-hour time.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US);
        }
    };

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> adapter;
    private BaseFragmentActivity.Support support;
    /**
     * Paging state for loadCallHistory. -1 means nothing has been fetched since the last reset, so
     * the first request sends no cursor; any other value comes from the server's next cursor. It
     * is volatile because the history callback writes it and onLoadMore reads it.
     */
    private volatile long cursor = -1;
    /**
     * A single call handed in through the arguments. While it is set and nobody is signed in, it
     * is the only history shown and the page is read-only (see isGuestCallPending).
     */
    private DoNetworkCall.CallHistory guestCallHistory;
    /**
     * Set when the viewer is a customer looking at a BA. onActivityCreated checks BAInfo first, so
     * at most one of baInfo and customerInfo is filled from the arguments.
     */
    @Nullable
    private DoNetworkUser.BAInfo baInfo;
    /**
     * Set when the viewer is a BA looking at a customer. It is only read when baInfo is null,
     * except for the logging in logHistoryEvent.
     */
    @Nullable
    private DoNetworkUser.CustomerInfo customerInfo;
    /**
     * Passed on to every analytics event sent through logHistoryEvent.
     */
    private String backActivity;
    /**
     * Holds the saved-look and listCalledBA subscriptions so that onDestroy can cancel them
     * together.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Created lazily by initSavedLookHeader and then reused; updateSavedLookSection keeps it at
     * index 0 of items whenever it has looks to show.
     */
    private SavedLookHeaderItem savedLookHeaderItem;
    /**
     * One consumer is shared by init, refresh and addLookSection, so every saved-look result ends
     * in updateSavedLookSection.
     */
    private final Consumer<CallingHistorySavedLooksAdapter> savedLooksConsumer = this::onSavedLooksAdapter;
    /**
     * The list the adapter is built on. refresh swaps in a new list, the callbacks append or
     * remove sections, and each change reaches the screen only through adapter.updateDataSet.
     */
    private List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();
    /**
     * The header card for the other person. It may be replaced or mutated in place by
     * refreshTargetInfo and loadCustomerInfo.
     */
    private eu.davidea.flexibleadapter.items.AbstractFlexibleItem baItem;
    /**
     * Defaults to an immutable empty list, so SavedLookHeaderItem always receives a list even when
     * no guest looks were passed.
     */
    private List<String> guestSavedLooks = Collections.emptyList();
    /**
     * Shared by showErrorDialog and showNotOnlineDialog, so only one of these dialogs is open at a
     * time. Each dialog's dismiss listener clears it.
     */
    private volatile boolean dialogShowing;
    /**
     * Together with loadingTarget, this makes isLoading true while either request is in flight,
     * and refresh then declines to start again.
     */
    private volatile boolean loadingHistory;
    private volatile boolean loadingTarget;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Throws at once if the fragment is not attached, rather than failing later at a less
        // obvious point.
        Activity activity = Preconditions.checkNotNull(getActivity());
        // The host's own Support is reused when it has one, so busy indicators shown by
        // addAllToCart belong to the host activity.
        if (activity instanceof BaseFragmentActivity) {
            support = ((BaseFragmentActivity) activity).getSupport();
        } else {
            support = new BaseFragmentActivity.Support(activity);
        }

        try {
            Bundle args = getArguments();
            if (args != null) {
                if (!TextUtils.isEmpty(args.getString("BAInfo"))) {
                    // The value arrives URL-encoded, as onCallClicked builds it with URLEncoder
                    // and UTF-8, so it has to be decoded before Gson can parse it.
                    String baInfoRaw = URLDecoder.decode(args.getString("BAInfo"), "UTF-8");
                    baInfo = new Gson().fromJson(baInfoRaw, new com.google.gson.reflect.TypeToken<DoNetworkUser.BAInfo>(){}.getType());
                } else if (!TextUtils.isEmpty(args.getString("CustomerInfo"))) {
                    String customerInfoRaw = URLDecoder.decode(args.getString("CustomerInfo"), "UTF-8");
                    customerInfo = new Gson().fromJson(customerInfoRaw, new com.google.gson.reflect.TypeToken<DoNetworkUser.CustomerInfo>(){}.getType());
                }

                if (!TextUtils.isEmpty(args.getString("BackActivity"))) {
                    backActivity = args.getString("BackActivity");
                    // The BackActivity value is stored statically on the event class as well as in
                    // backActivity, so later history events carry it.
                    YMKOneToOneHistory.setBackActivity(backActivity);
                }

                if (!TextUtils.isEmpty(args.getString("GuestCallHistory"))) {
                    try {
                        String rawCall = URLDecoder.decode(args.getString("GuestCallHistory"), "UTF-8");
                        // A malformed guest call is logged and ignored, which leaves
                        // guestCallHistory null and the page in normal signed-in mode.
                        guestCallHistory = new Gson().fromJson(rawCall, new com.google.gson.reflect.TypeToken<DoNetworkCall.CallHistory>(){}.getType());
                    } catch (Throwable t) {
                        Log.error(TAG, ""+t);
                    }
                }

                List<String> guestSavedLook = args.getStringArrayList("GuestSavedLook");
                if (!CollectionUtils.isEmpty(guestSavedLook)) {
                    try {
                        // The list is wrapped as read-only and handed to SavedLookHeaderItem
                        // together with the BA's own saved looks.
                        guestSavedLooks = Collections.unmodifiableList(guestSavedLook);
                    } catch (Throwable t) {
                        Log.error(TAG, ""+t);
                    }
                }
            }
        } catch (Throwable t) {
            Log.debug(TAG, ""+t);
            navigateBack();
            return;
        }

        // This is reached only when argument parsing succeeded, because the catch block returns
        // after navigateBack.
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();

        logHistoryEvent(YMKOneToOneHistory.Operation.SHOW, null);
        initSavedLookHeader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);
        if (swipeRefresh != null) {
            // The spinner sits on a translucent dark background, and all four progress colors use
            // the main style color so the spinner does not cycle hues.
            swipeRefresh.setBackgroundColor(AppContext.getContext().getResources().getColor(R.color.livecore_background_black_alpha_75));
            swipeRefresh.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            swipeRefresh.setEnabled(true);
            // A pull calls reload, that is refresh(false), which re-adds the saved-look section
            // instead of re-creating the header item.
            swipeRefresh.setOnRefreshListener(refreshListener);
        }

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        disposables.dispose();
    }

    /**
     * Offers to leave without an account while a guest call is pending. The dialog cannot be
     * cancelled, so the user must choose: Continue runs the given exit action, and Register only
     * dismisses the dialog and keeps the user on this page. The SHOW event is sent only when the
     * dialog was actually shown.
     */
    private static void showContinueWithoutAccountDialog(Activity activity, Runnable continueWithoutAccount) {
        if (ActivityUtils.isAlive(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.promote_register_title)
                    .setMessage(R.string.promote_register_message)
                    .setPositiveButtonStyle(AlertDialog.STYLE_PRIMARY)
                    .setPositiveButton(R.string.dialog_continue, (dialog, which) -> onContinueWithoutAccount(continueWithoutAccount, dialog, which))
                    .setNegativeButtonStyle(AlertDialog.STYLE_SECONDARY)
                    .setNegativeButton(R.string.dialog_register, (dialog, which) -> onRegisterClicked(dialog, which))
                    .setCancelable(false)
                    .show();

            new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.SHOW).send();
        }
    }

    /**
     * Logs the choice before running the exit action, since that action may finish the activity.
     */
    private static void onContinueWithoutAccount(Runnable continueWithoutAccount, DialogInterface dialog, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.CONTINUE).send();
        dialog.dismiss();
        continueWithoutAccount.run();
    }

    private static void onRegisterClicked(DialogInterface dialog, int which) {
        new YMKOneToOneContinueWithoutAccountEvent.Builder(YMKOneToOneContinueWithoutAccountEvent.Operation.REGISTER).send();
        dialog.dismiss();
    }

    /**
     * Leaves the page by the first route that applies: finish when the start intent asks for it;
     * open the stored back-target class and finish; stay put after logging when this is a
     * consultation flow; otherwise return to the sender intent or, if this is the task root, open
     * home, and then finish. While a guest call is pending, the user is asked through
     * showContinueWithoutAccountDialog before any of this runs.
     */
    public void navigateBack() {
        Runnable continueWithoutAccount = new Runnable() {
            @Override
            public void run() {
                // The check happens when the runnable runs, which may be later from the dialog
                // button, so an activity that has already gone is skipped.
                if (ActivityUtils.isAlive(getActivity())) {
                    Intent startIntent = getActivity().getIntent();
                    if (startIntent != null) {
                        // The extra key is a string resource, so senders and this code must read
                        // the same resource to agree on it.
                        String finishKey = AppContext.getContext().getResources().getString(R.string.BACK_TARGET_FINISH);
                        boolean isFinish = startIntent.getBooleanExtra(finishKey, false);
                        if (isFinish) {
                            getActivity().finish();
                            return;
                        }

                        if (ActivityLauncher.hasBackTargetClass(getActivity())) {
                            String targetClassKey = AppContext.getContext().getResources().getString(R.string.BACK_TARGET_CLASS);
                            // The back target is stored as a Class in a Serializable extra and is
                            // started from the application context.
                            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), (Class) startIntent.getSerializableExtra(targetClassKey));
                            startActivity(intent);
                            getActivity().finish();
                            return;
                        } else if (ActivityLauncher.isConsultationFlow(getActivity())) {
                            // In the consultation flow the method only logs an entry event and
                            // returns without finishing, so the activity stays open.
                            YMKOneToOneConsultationEvent.logEntry(YMKOneToOneConsultationEvent.Source.ONE_ON_ONE_HISTORY.getValue(), null);
                            return;
                        }
                    }

                    if (IntentSenderHelper.hasSenderIntent(getActivity())) {
                        startActivity(IntentSenderHelper.createReturnIntent(getActivity()));
                    } else if (getActivity().isTaskRoot()) {
                        ActivityLauncher.launchHome(getActivity());
                    }

                    getActivity().finish();
                }
            }
        };

        if (isGuestCallPending()) {
            showContinueWithoutAccountDialog(getActivity(), continueWithoutAccount);
        } else {
            continueWithoutAccount.run();
        }
    }

    /**
     * Builds the adapter on items, with sections expanded at start-up and one section expanded at
     * a time. It adds an endless-scroll progress item and puts the initial header card for the
     * other person first.
     */
    private void setupRecyclerView() {
        adapter = new eu.davidea.flexibleadapter.FlexibleAdapter<>(items);
        adapter
                .addListener(this)
                .setAutoCollapseOnExpand(true)
                .expandItemsAtStartUp()
                .setRecursiveCollapse(false)
                .setNotifyChangeOfUnfilteredItems(true)
                .setAnimateToLimit(Integer.MAX_VALUE)
                .setNotifyMoveOfFilteredItems(true)
                .setAnimationOnForwardScrolling(true)
                .setAnimationOnReverseScrolling(true)
                .setAnimationInitialDelay(200L);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(Preconditions.checkNotNull(getActivity())));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Temporary HistoryProductItem instances are made only to read their layout id, so the
        // offset and divider apply only to product rows and not to headers or section titles.
        recyclerView.addItemDecoration(new eu.davidea.flexibleadapter.common.FlexibleItemDecoration(getActivity()).addItemViewType(new HistoryProductItem(null, null).getLayoutRes()).withOffset(1)
                .withDivider(R.drawable.divider_history_product_item, new Integer[]{new HistoryProductItem(null, null).getLayoutRes()}));

        // With loading at start-up, the adapter asks for the first page through onLoadMore as soon
        // as it is shown. The cursor is still -1 then, so that first call becomes refresh(false).
        adapter.setLoadingMoreAtStartUp(true).setEndlessScrollListener(this, new EndlessProgressItem()).setTopEndless(false);

        // The first card comes from the arguments. A BA card shows the online status from BAInfo,
        // and a customer card never shows status and uses an empty avatar URL when none is given.
        // refreshTargetInfo later replaces or updates it with server data.
        if (baInfo != null) {
            baItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatarUrl(),
                    baInfo.getUser().getDisplayName(), baInfo.isOnline());
        } else if (customerInfo != null) {
            baItem = new BaInfoItem(customerInfo.getUser().getId(), false,
                    !TextUtils.isEmpty(customerInfo.getUser().getAvatarUrl()) ? customerInfo.getUser().getAvatarUrl() : "",
                    customerInfo.getUser().getDisplayName(), false);
        }

        adapter.addScrollableHeaderWithDelay(baItem, 0L, true);
    }

    /**
     * Starts a full reload when nothing is loading: it resets the item list and the cursor,
     * refreshes the saved-look section, re-queries the other person and fetches the first history
     * page. loadFromCursor picks initSavedLookHeader (create or refresh) over loadSavedLookHeader
     * (re-add the section). If a load is already running, only the spinner is stopped.
     */
    public void refresh(boolean loadFromCursor) {
        if (!isLoading()) {
            // A new list is made instead of clearing the old one, and the adapter keeps showing
            // the old contents until the next updateDataSet.
            items = new ArrayList<>();
            cursor = -1;
            if (loadFromCursor) {
                initSavedLookHeader();
            } else {
                loadSavedLookHeader();
            }
            refreshTargetInfo(false);
            loadCallHistory(false);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Only a customer viewing a BA has saved looks, so the method returns when baInfo is null. The
     * first call creates the header item with the BA's and the guest's looks and ties its count
     * listener to updateSavedLookSection. Later calls refresh that same item.
     */
    private void initSavedLookHeader() {
        if (baInfo == null || !ActivityUtils.isAlive(getActivity())) {
            return;
        }

        Single<CallingHistorySavedLooksAdapter> observable;
        if (savedLookHeaderItem == null) {
            savedLookHeaderItem = new SavedLookHeaderItem(getActivity(), baInfo.getSavedLooks(), guestSavedLooks);
            // The count decides whether the section is shown: more than zero puts it at the top,
            // and zero removes it.
            savedLookHeaderItem.setOnCountChangedListener(headerCount -> setLoadingHeaderCount(headerCount));
            observable = savedLookHeaderItem.init();
        } else {
            observable = savedLookHeaderItem.refresh();
        }
        // Errors are only logged, so a failed saved-look load leaves the history list as it was.
        io.reactivex.disposables.Disposable d = observable.subscribe(savedLooksConsumer, (Consumer<Throwable>) throwable -> logInitSavedLookError(throwable));
        disposables.add(d);
    }

    private static void logInitSavedLookError(Throwable throwable) {
        Log.error(TAG, "[initSavedLookHeaderItem] failed", throwable);
    }

    private boolean isLoading() {
        return loadingHistory ||loadingTarget;
    }

    private void setLoadingHistory(boolean loadingHistory) {
        this.loadingHistory = loadingHistory;
    }

    private void setLoadingTarget(boolean loadingTarget) {
        this.loadingTarget = loadingTarget;
    }

    /**
     * A count above zero shows the section; zero or less removes it.
     */
    private void setLoadingHeaderCount(int headerCount) {
        updateSavedLookSection(headerCount > 0);
    }

    /**
     * Re-adds the look section to an existing header item. If no item was created, as happens
     * whenever baInfo is null, it only logs.
     */
    private void loadSavedLookHeader() {
        if (savedLookHeaderItem == null) {
            Log.error(TAG, "savedLookHeaderItem is null");
        } else {
            io.reactivex.disposables.Disposable d = savedLookHeaderItem.addLookSection().subscribe(savedLooksConsumer, (Consumer<Throwable>) throwable -> logAddLookSectionError(throwable));
            disposables.add(d);
        }
    }

    private static void logAddLookSectionError(Throwable throwable) {
        Log.error(TAG, "[addLookSection] failed", throwable);
    }

    /**
     * The section is shown only when the saved-looks adapter has at least one item.
     */
    private void onSavedLooksAdapter(CallingHistorySavedLooksAdapter adapter) throws Exception {
        updateSavedLookSection(adapter.getItemCount() != 0);
    }

    /**
     * Removing before inserting keeps exactly one copy of the header in items, and inserting at
     * index 0 keeps it above every date section. The whole list is then pushed to the adapter
     * without animation.
     */
    private void updateSavedLookSection(boolean added) {
        items.remove(savedLookHeaderItem);
        if (added) {
            savedLookHeaderItem.setExpanded(true);
            items.add(0, savedLookHeaderItem);
        }
        this.adapter.updateDataSet(items, false);
    }

    private boolean hasTarget() {
        return baInfo != null || customerInfo != null;
    }

    /**
     * Refreshes the header card. For a BA it first checks BA status: a result with data updates
     * the card's online state, and a result without data means the id is not a BA, so the card is
     * reloaded as a plain user through loadCustomerInfo. Each outcome clears loadingTarget, which
     * the error, cancel and update paths all do in finally blocks.
     */
    private void refreshTargetInfo(boolean loadMore) {
        if(!hasTarget()) {
            return;
        }

        setLoadingTarget(true);

        if (baInfo != null) {
            DoNetworkBA.isBA(baInfo.getUser().getId(), loadMore).then(new PromisedTask.TaskCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>(){
                @Override
                protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    if (result == null) {
                        // A null result is turned into an error, so the user gets the connection
                        // dialog and the loading flag is cleared like any other failure.
                        onError(new PromisedTask.TaskError(new IOException("Query result is empty!")).setErrorCode(-2147483645));
                    } else {
                        if (result.getResult() != null) {
                            updateBaItem(result);
                        } else {
                            loadCustomerInfo(baInfo.getUser().getId());
                        }
                    }
                }

                @Override
                protected void onError(final PromisedTask.TaskError error) {
                    try {
                        Log.info(TAG, "refreshTargetInfo isBA onError: " + error);
                        // The dialog is shown without finishing, so the page stays usable with the
                        // card from the arguments.
                        showErrorDialog(R.string.check_connection_prompt, false);
                    } finally {
                        setLoadingTarget(false);
                    }
                }

                @Override
                protected void onCancel() {
                    try {
                        super.onCancel();
                    } finally {
                        setLoadingTarget(false);
                    }
                }

                // If the first scrollable header is already a BaInfoItem, it is mutated and
                // redrawn at position 0, which avoids re-adding the header and its animation. Any
                // other header is replaced by a new card built from baInfo.
                private void updateBaItem(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                    try {
                        if (!CollectionUtils.isEmpty(adapter.getScrollableHeaders())) {
                            if (adapter.getScrollableHeaders().get(0) instanceof BaInfoItem) {
                                baItem = adapter.getScrollableHeaders().get(0);
                                ((BaInfoItem) baItem).showStatus = true;
                                ((BaInfoItem) baItem).online = result.getResult().isOnline();
                                adapter.notifyItemChanged(0);
                            } else {
                                adapter.removeAllScrollableHeaders();
                                baItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatarUrl(),
                                        baInfo.getUser().getDisplayName(), result.getResult().isOnline());
                                adapter.addScrollableHeaderWithDelay(baItem, 0L, true);
                            }
                        } else {
                            baItem = new BaInfoItem(baInfo.getUser().getId(), true, baInfo.getUser().getAvatarUrl(),
                                    baInfo.getUser().getDisplayName(), result.getResult().isOnline());
                            adapter.addScrollableHeaderWithDelay(baItem, 0L, true);
                        }
                    } finally {
                        setLoadingTarget(false);
                    }
                }
            });
        } else if (customerInfo != null){
            // handle customer info
            loadCustomerInfo(customerInfo.getUserId());
        }
    }

    /**
     * Fetches the other user's public profile with the signed-in account's id and token and puts
     * its name and avatar on the header card. Without a signed-in account it stops at once and
     * clears loadingTarget. The card shows status only when baInfo is set, that is when it is
     * reached through the not-a-BA fallback, and online is always false here.
     */
    private void loadCustomerInfo(final long userId) {
        @Nullable final UserInfo accountInfo = AccountManager.getUserInfo();
        if (accountInfo == null) {
            Log.debug(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setLoadingTarget(false);
            return;
        }

        NetworkUser.getUserInfo(userId, accountInfo.id, AccountManager.getAccountToken()).then(new PromisedTask.TaskCallback<UserInfo>() {
            @Override
            protected void onDone(UserInfo userInfo) {
                if (userInfo == null) {
                    // A null profile takes the same path as a network error, so the dialog is
                    // shown and the flag is cleared.
                    onError(new PromisedTask.TaskError(new IOException("Target userInfo is null!")).setErrorCode(-2147483645));
                } else {
                    try {
                        if (!CollectionUtils.isEmpty(adapter.getScrollableHeaders())) {
                            if (adapter.getScrollableHeaders().get(0) instanceof BaInfoItem) {
                                baItem = adapter.getScrollableHeaders().get(0);
                                ((BaInfoItem) baItem).showStatus = baInfo != null;
                                ((BaInfoItem) baItem).online = false;
                                ((BaInfoItem) baItem).displayName = userInfo.displayName;
                                ((BaInfoItem) baItem).avatarUrl = userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "";
                                adapter.notifyItemChanged(0);
                            } else {
                                adapter.removeAllScrollableHeaders();
                                baItem = new BaInfoItem(userId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "",
                                        userInfo.displayName, false);
                                adapter.addScrollableHeaderWithDelay(baItem, 0L, true);
                            }
                        } else {
                            baItem = new BaInfoItem(userId, false, userInfo.avatarUrl != null ? userInfo.avatarUrl.toString() : "",
                                    userInfo.displayName, false);
                            adapter.addScrollableHeaderWithDelay(baItem, 0L, true);
                        }
                    } finally {
                        setLoadingTarget(false);
                    }
                }
            }

            @Override
            protected void onError(final PromisedTask.TaskError error) {
                try {
                    super.onError(error);
                    Log.info(TAG, "refreshTargetInfo NetworkUser.userInfo onError: " + error);

                    // Error codes 400 and 426 get the "user does not exist" message; every other
                    // error and a null error get the generic connection prompt.
                    if (error != null && (error.errorCode == 400 || error.errorCode == 426)) {
                        showErrorDialog(R.string.bc_user_user_does_not_exist, false);
                    } else {
                        showErrorDialog(R.string.check_connection_prompt, false);
                    }
                } finally {
                    setLoadingTarget(false);
                }
            }

            @Override
            protected void onCancel() {
                try {
                    super.onCancel();
                } finally {
                    setLoadingTarget(false);
                }
            }
        });
    }

    /**
     * True only while a guest call was passed in and no account is signed in. Once the user signs
     * in, the next loadCallHistory drops the guest call for good.
     */
    private boolean isGuestCallPending() {
        return guestCallHistory != null && AccountManager.getUserInfo() == null;
    }

    /**
     * In guest mode the single passed-in call goes through historyCallback as an already-finished
     * future, with pull-to-refresh disabled and the layout frozen, and loadingHistory is never
     * set. Otherwise it requests one page of real history for the signed-in account with the other
     * person as target.
     */
    private void loadCallHistory(boolean loadMore) {
        if (!hasTarget()) {
            return;
        }

        if (isGuestCallPending()) {
            swipeRefresh.setEnabled(false);
            recyclerView.setLayoutFrozen(true);
            AsyncHelper.addCallback(Futures.immediateFuture(DoNetworkCall.CallHistoryResponse.of(guestCallHistory)), historyCallback);
            return;
        }

        // Clearing the guest call here makes every later check of isGuestCallPending false, so the
        // list becomes interactive again.
        guestCallHistory = null;
        swipeRefresh.setEnabled(true);
        recyclerView.setLayoutFrozen(false);
        setLoadingHistory(true);

        UserInfo accountInfo = AccountManager.getUserInfo();
        if (accountInfo == null) {
            Log.debug(TAG, "getAccountInfo is null", new IllegalArgumentException());
            setLoadingHistory(false);
            swipeRefresh.setRefreshing(false);
            return;
        }

        long myId = accountInfo.id;
        // The role is the viewer's side: with baInfo the viewer is a customer (USER) reading calls
        // with that BA; otherwise the viewer is a BA reading calls with customerInfo's user.
        DoNetworkManager.UserRole role = baInfo != null ? DoNetworkManager.UserRole.USER : DoNetworkManager.UserRole.BA;
        long targetId;
        if (baInfo != null) {
            targetId = baInfo.getUser().getId();
        } else {
            targetId = customerInfo != null ? customerInfo.getUserId() : -1L;
        }
        // The -1 cursor is sent as null so the server starts from the newest page; any other value
        // asks for the page after it.
        AsyncHelper.addCallback(VideoConsultationUtility.listCallHistory(myId, role, targetId, cursor == -1L ? null : Long.valueOf(cursor), loadMore),
                historyCallback);
    }

    private void reload() {
        refresh(false);
    }

    /**
     * Handles one page in two phases. First, each call becomes a date section with placeholder
     * product rows (look is null, so rows show a spinner), and the page is pushed at once. Then
     * the looks for all product keys are queried, the sections from this page are removed, and
     * they are rebuilt with real rows. For example, two calls with keys [a, b] and none give two
     * sections, the first with two placeholders. If only a is found, the first is rebuilt with one
     * row and the second keeps its empty text.
     */
    private final FutureCallback<DoNetworkCall.CallHistoryResponse> historyCallback = new ResultCallback2<DoNetworkCall.CallHistoryResponse>() {
        @Override
        public void onSuccess(final DoNetworkCall.CallHistoryResponse callHistoryResponse) {
            final ArrayList<String> productKeys = new ArrayList<>();
            final List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> addedSections = new ArrayList<>();
            try {
                if (callHistoryResponse.getNextCursor() != null) {
                    cursor = callHistoryResponse.getNextCursor();
                } else {
                    // -2 marks that there is no more history to load
                    cursor = -2;
                }

                for (final DoNetworkCall.CallHistory callHistory : callHistoryResponse.getHistories()) {
                    HistoryHeaderItem sectionItem = new HistoryHeaderItem(Preconditions.checkNotNull(DATE_FORMAT.get()).format(new Date(callHistory.getTime())));
                    HistoryProductItem item;
                    // The empty text depends on the viewer's side, since a customer and a BA see
                    // different wording for a call with no products.
                    sectionItem.setEmptyText(baInfo != null ? AppContext.getContext().getString(R.string.no_product_try_on) : AppContext.getContext().getString(R.string.history_no_item_for_ba));
                    if (callHistory.getTryOnInfo() != null) {
                        if (!CollectionUtils.isEmpty(callHistory.getTryOnInfo().getProductKeys())) {
                            for (String productKey : callHistory.getTryOnInfo().getProductKeys()) {
                                item = new HistoryProductItem(productKey, null);
                                sectionItem.addChild(item);
                            }
                            productKeys.addAll(callHistory.getTryOnInfo().getProductKeys());
                        }
                    }

                    items.add(sectionItem);
                    addedSections.add(sectionItem);
                }

                // The placeholders are shown right away, so the user sees the dates before the
                // look query returns.
                adapter.updateDataSet(items, false);
            } finally {
                // Placing the second phase in finally means that even if building sections fails
                // part-way, the look query still runs for the keys collected so far, or the
                // loading flag is cleared.
                if (!CollectionUtils.isEmpty(productKeys)) {
                    AsyncHelper.addCallback(VideoConsultationUtility.queryLooks(productKeys),
                            new ResultCallback2<List<QueryProductByLookResponse>>() {
                                @Override
                                public void onSuccess(List<QueryProductByLookResponse> queryProductBySkuResponses) {
                                    // Only this page's placeholder sections are removed, and the
                                    // rebuilt ones are appended. Earlier pages and the saved-look
                                    // header stay where they are.
                                    items.removeAll(addedSections);
                                    for (final DoNetworkCall.CallHistory callHistory : callHistoryResponse.getHistories()) {
                                        HistoryHeaderItem sectionItem = new HistoryHeaderItem(Preconditions.checkNotNull(DATE_FORMAT.get()).format(new Date(callHistory.getTime())));
                                        sectionItem.setEmptyText(baInfo != null ? AppContext.getContext().getString(R.string.no_product_try_on) : AppContext.getContext().getString(R.string.history_no_item_for_ba));
                                        if (!CollectionUtils.isEmpty(queryProductBySkuResponses) &&
                                                callHistory.getTryOnInfo() != null &&
                                                !CollectionUtils.isEmpty(callHistory.getTryOnInfo().getProductKeys())) {
                                            for (String productKey : callHistory.getTryOnInfo().getProductKeys()) {
                                                // A key with no matching look is dropped, so a
                                                // section may end up with fewer rows than keys, or
                                                // none, in which case its empty text shows.
                                                @Nullable QueryProductByLookResponse look = VideoConsultationUtility.findLook(queryProductBySkuResponses, productKey);
                                                if (look != null) {
                                                    HistoryProductItem item = new HistoryProductItem(productKey, look);
                                                    sectionItem.addChild(item);
                                                }
                                            }
                                        }
                                        items.add(sectionItem);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    super.onFailure(throwable);
                                    items.removeAll(addedSections);
                                    for (final DoNetworkCall.CallHistory callHistory : callHistoryResponse.getHistories()) {
                                        HistoryHeaderItem sectionItem = new HistoryHeaderItem(Preconditions.checkNotNull(DATE_FORMAT.get()).format(new Date(callHistory.getTime())));
                                        // When the look query fails, sections lose all their rows.
                                        // Sections that had keys say the items could not be
                                        // loaded, and the rest keep the normal empty text.
                                        sectionItem.setEmptyText((callHistory.getTryOnInfo() != null && !CollectionUtils.isEmpty(callHistory.getTryOnInfo().getProductKeys())) ?
                                                AppContext.getContext().getString(R.string.unable_to_load_please_try_again) :
                                                (baInfo != null ? AppContext.getContext().getString(R.string.no_product_try_on) : AppContext.getContext().getString(R.string.history_no_item_for_ba)));

                                        items.add(sectionItem);
                                    }
                                }

                                @Override
                                public void onComplete() {
                                    // The rebuilt list reaches the screen only here, and
                                    // loadingHistory stays true until then, so refresh cannot
                                    // interleave with the rebuild.
                                    adapter.updateDataSet(items, false);
                                    setLoadingHistory(false);
                                }
                            });
                } else {
                    setLoadingHistory(false);
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            try{
                super.onFailure(t);
                showErrorDialog(R.string.check_connection_prompt, false);
            } finally {
                setLoadingHistory(false);
            }
        }

        @Override
        public void onComplete() {
            swipeRefresh.setRefreshing(false);
            adapter.onLoadMoreComplete((List) null);
        }
    };

    @Override
    public void onLoadMore(int lastPosition, int currentPage) {
        // When the cursor is -2 the list is exhausted. Passing null to onLoadMoreComplete() ends the endless-scroll
        // progress item without asking the server again.
        if (-2 == cursor) {
            adapter.onLoadMoreComplete((List) null);
            return;
        }

        if (-1 == cursor) {
            refresh(false);
        } else {
            loadCallHistory(true);
        }
    }

    /**
     * Kept as a field so the same listener instance is registered in onCreateView.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::reload;

    @Override
    public boolean onItemClick(View view, int position) {
        if (isGuestCallPending()) {
            return true;
        }

        eu.davidea.flexibleadapter.items.AbstractFlexibleItem item = adapter.getItem(position);
        if (item != null) {
            if (item instanceof HistoryProductItem) {
                ((HistoryProductItem) item).tryItListener.onClick(null);
                return true;
            }
        }
        return false;
    }

    @Override
    public void noMoreLoad(int position) {}

    /**
     * Shows a one-button error dialog unless the activity is gone or another dialog is already up,
     * in which case the message is dropped. On dismiss it clears dialogShowing and, when finish is
     * true, leaves the page through navigateBack.
     */
    private void showErrorDialog(int strId, final boolean finish) {
        if (!ActivityUtils.isAlive(getActivity()) || dialogShowing) {
            return;
        }
        dialogShowing = true;

        AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
                .withoutTitle().setPositiveButton(R.string.dialog_Ok, (dialog, which) -> dismissErrorDialog(dialog, which))
                .setMessage(strId).create();

        errorDialog.setOnDismissListener(dialog -> onErrorDialogDismissed(finish, dialog));
        errorDialog.show();
    }

    private static void dismissErrorDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onErrorDialogDismissed(final boolean finish, DialogInterface dialog) {
        dialogShowing = false;
        if (finish) {
            navigateBack();
        }
    }

    /**
     * Shows that the BA is not online, with the name in the highlight color. The colored span
     * starts at the position of "%" in the raw template and covers the name's length, which
     * matches only when the placeholder is the first format item. If the template starts with the
     * placeholder, for example, the span covers characters 0 to the name's length.
     */
    private void showNotOnlineDialog(String name) {
        if (!ActivityUtils.isAlive(getActivity()) || dialogShowing) {
            return;
        }

        dialogShowing = true;

        Spannable spannableContent = new SpannableString(String.format(AppContext.getContext().getResources().getString(R.string.ba_is_not_online), name));
        int orangeStartIndex = AppContext.getContext().getResources().getString(R.string.ba_is_not_online).indexOf("%");
        spannableContent.setSpan(new ForegroundColorSpan(AppContext.getContext().getResources().getColor(R.color.call_panel_text_color_pink)),
                orangeStartIndex, orangeStartIndex + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog notOnlineDialog = new AlertDialog.Builder(getActivity())
                .withoutTitle().setMessage(spannableContent)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> dismissNotOnlineDialog(dialog, which))
                .create();

        notOnlineDialog.setOnDismissListener(dialog -> onNotOnlineDialogDismissed(dialog));
        notOnlineDialog.show();
    }

    private static void dismissNotOnlineDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Closing the dialog re-queries the BA, so the header card's online state and call button
     * catch up with the server.
     */
    private void onNotOnlineDialogDismissed(DialogInterface dialog) {
        refreshTargetInfo(false);
        dialogShowing = false;
    }

    /**
     * Only records the cart-open event; opening the cart itself is handled by the caller.
     */
    public void openCart() {
        logHistoryEvent(YMKOneToOneHistory.Operation.CART, null);
    }

    /**
     * One product or look tried on during a call, shown under its date section. It is an inner
     * class, so its listeners read the fragment's baInfo, activity and support. It has no look
     * while the look query is pending, and bind then shows a spinner.
     */
    public class HistoryProductItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
        private static final String TAG = "HistoryProductItem";

        private final String productKey;
        private QueryProductByLookResponse look;
        /**
         * Adds this single product key to the host's shopping cart widget. It needs a live host
         * that is a CallingHistoryActivity with a widget, and it does nothing while a guest call
         * is pending.
         */
        private final View.OnClickListener addToCartListener = new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View view) {
                if (!ActivityUtils.isAlive(getActivity())) {
                    return;
                }

                if (isGuestCallPending()) {
                    return;
                }

                final ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget == null) {
                    Log.error(TAG, "onAddToCartButtonClickListener shoppingCartWidget is null");
                    return;
                }

                logHistoryEvent(YMKOneToOneHistory.Operation.ADD_TO_CART, productKey);

                shoppingCartWidget.addProduct(productKey);
            }

        };
        /**
         * Adds every buyable product of a look to the cart, with the same host and guest checks as
         * the single add.
         */
        private final View.OnClickListener addAllToCartListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!ActivityUtils.isAlive(getActivity())) {
                    return;
                }

                if (isGuestCallPending()) {
                    return;
                }

                final ShoppingCartWidget shoppingCartWidget = ((CallingHistoryActivity) getActivity()).getShoppingCartWidget();
                if (shoppingCartWidget == null) {
                    Log.error(TAG, "onAddAllToCartClickListener shoppingCartWidget is null");
                    return;
                }

                addAllToCart(look.productRefs, shoppingCartWidget);
            }

            // Runs on the io scheduler: filters the look's products to available ones, adds the
            // first on its own to get the cart id, then adds the rest to that cart in parallel and
            // combines the results. A busy indicator covers the whole chain, and the result is
            // applied on the main thread. Errors, including no available products, are only
            // logged.
            private void addAllToCart(Collection<QueryProductBySkuResponse> productResponses, final ShoppingCartWidget shoppingCartWidget) {
                if (CollectionUtils.isEmpty(productResponses)) {
                    Log.error(TAG, "addAllToCart no available products");
                    return;
                }

                final BusySession busySession = support.showBusy(0L, 0);
                Single.fromCallable((Callable<List<QueryProductBySkuResponse>>) () -> toAvailableProducts(productResponses))
                        .flatMap(new Function<List<QueryProductBySkuResponse>, SingleSource<Pair<String, Integer>>>() {
                           @Override
                           public SingleSource<Pair<String, Integer>> apply(List<QueryProductBySkuResponse> productResponses) throws Exception {
                               if (!CollectionUtils.isEmpty(productResponses)) {
                                   return addFirstProduct(productResponses);
                               }
                               return Single.error(new RuntimeException("There is no available products!"));
                           }

                           // Add the first product
                           private SingleSource<Pair<String, Integer>> addFirstProduct(List<QueryProductBySkuResponse> products) {
                               Long userId = shoppingCartWidget.getCartId();
                               // The first product is removed from the filtered list, so the list
                               // passed on holds only the remaining products. availableProducts
                               // returns a new ArrayList for any non-null input, so this does not
                               // touch the look's own list.
                               String firstId = products.remove(0).productId;
                               if (firstId == null) {
                                   return Single.error(new RuntimeException("firstProduct.productId is null"));
                               }
                               // fromFuture blocks until the add finishes, which is why the chain
                               // runs on the io scheduler.
                               return Single.fromFuture(NetworkStore.INSTANCE.addProduct(firstId, userId))
                                       .flatMap((Function<AddProductResponse, SingleSource<? extends Pair<String, Integer>>>) product -> combineAdds(products, product));
                           }

                           private SingleSource combineAdds(List<QueryProductBySkuResponse> nextProducts, AddProductResponse firstProduct) throws Exception {
                               if (firstProduct.cartId == null) {
                                   return Single.error(new RuntimeException("addProductResponse.cartId is null"));
                               }
                               // The first response fixes the cart for all later adds, so the rest
                               // go to the same cart even if the widget had no cart id before.
                               long cartId = Long.valueOf(firstProduct.cartId);

                               if (!CollectionUtils.isEmpty(nextProducts)) {
                                   Iterable<SingleSource<AddProductResponse>> nextAdds = addRequests(nextProducts, cartId);
                                   // Products without an id are skipped, so the request list can
                                   // be empty even when products remained. In that case the first
                                   // response's total is the result.
                                   if (nextAdds.iterator().hasNext()) {
                                       return Single.zip(nextAdds, pairTotal(firstProduct.cartId, firstProduct.totalQuantity));
                                   }
                                   return Single.just(Pair.create(firstProduct.cartId, firstProduct.totalQuantity));
                               } else {
                                   return Single.just(Pair.create(firstProduct.cartId, firstProduct.totalQuantity));
                               }
                           }

                           // Each add response reports the cart's total quantity at that moment,
                           // so the largest value is taken as the final count. For example, a
                           // first total of 3 and later totals 5 and 4 give 5. Null responses are
                           // skipped.
                           private Function<Object[], Pair<String, Integer>> pairTotal(final String cartId, final int firstQuantity) {
                               return os -> {
                                   int total = firstQuantity;
                                   for (Object o : os) {
                                       AddProductResponse product = (AddProductResponse) o;
                                       if (product != null) {
                                           if (total < product.totalQuantity) {
                                               total = product.totalQuantity;
                                           }
                                       }
                                   }
                                   return Pair.create(cartId, total);
                               };
                           }

                           // Builds one add request per product that has a product id, all aimed
                           // at the cart created by the first add.
                           private Iterable<SingleSource<AddProductResponse>> addRequests(Iterable<QueryProductBySkuResponse> remainginProcuts, long cartId) {
                               Collection<SingleSource<AddProductResponse>> requests = new ArrayList<>();
                               for (QueryProductBySkuResponse product : remainginProcuts) {
                                   if (product.productId == null) {
                                       continue;
                                   }
                                   requests.add(
                                           Single.fromFuture(NetworkStore.INSTANCE.addProduct(product.productId, cartId))
                                   );
                               }
                               return requests;
                           }
                       }
                ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(busySession::close)
                 .subscribe((Consumer<Pair<String, Integer>>) pair -> onAddAllComplete(shoppingCartWidget, pair),
                         (Consumer<Throwable>) throwable -> Log.error(TAG, "addAllToCart error: ", throwable));
            }

            // Wraps the filter so it can run inside Single.fromCallable on the io thread.
            private List<QueryProductBySkuResponse> toAvailableProducts(Collection<QueryProductBySkuResponse> look) throws Exception {
                return availableProducts(look);
            }

            // A missing total counts as 0. The toast and cart update happen only if the permission
            // checker passes for the current activity.
            private void onAddAllComplete(ShoppingCartWidget shoppingCartWidget, Pair<String, Integer> pair) throws Exception {
                int total = pair.second != null ? pair.second : 0;
                Log.info(TAG, "addAllToCart complete with total: " + total);

                PermissionChecker checker = PermissionChecker.forActivity(getActivity());
                if (!checker.pass()) {
                    return;
                }

                ToastUtils.showCustom(getActivity(), R.layout.add_to_cart);
                shoppingCartWidget.updateCart(pair.first, total);
            }

        };

        /**
         * Opens the makeup camera through a deep link. A look uses the "look" path with its Guid,
         * a SKU uses its skuType as the path with SkuGuid and SkuItemGuid, and a row with neither
         * opens nothing. Any exception while building or opening the link is logged and swallowed.
         */
        private final View.OnClickListener tryItListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionChecker checker = PermissionChecker.forActivity(getActivity());
                if (!checker.pass()) {
                    return;
                }

                if (isGuestCallPending()) {
                    return;
                }

                try {
                    logHistoryEvent(YMKOneToOneHistory.Operation.TRY_IT, productKey);

                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.ONE_TO_ONE_HISTORY);

                    if (!TextUtils.isEmpty(look.lookGuid)) {
                        UrlParams params = new UrlParams("ymk://action/" + "shopmakeupcam/" + "look" + "?");
                        params.put("Guid", look.lookGuid);
                        params.put("SourceType", look.sourceType);
                        params.put("FROM_ONE_ON_ONE_HISTORY", true);
                        Intents.openUri(getActivity(), Uri.parse(params.build()));
                    } else if (!TextUtils.isEmpty(look.skuGuid)) {
                        UrlParams params = new UrlParams("ymk://action/" + "shopmakeupcam/" + look.skuType + "?");
                        // The sku ID use "SkuGuid", not "SkuId"
                        params.put("SkuGuid", look.skuGuid);
                        params.put("SkuItemGuid", look.skuItemGuid);
                        params.put("SourceType", look.sourceType);
                        params.put("FROM_ONE_ON_ONE_HISTORY", true);
                        Intents.openUri(getActivity(), Uri.parse(params.build()));
                    }
                } catch (Throwable th) {
                    Log.debug(TAG, "", th);
                }
            }
        };

        /**
         * When no look is given it stays null, and the row is drawn as a loading placeholder.
         */
        HistoryProductItem(String productKey, @Nullable QueryProductByLookResponse look) {
            this.productKey = productKey;
            if (look != null) {
                this.look = look;
            }
        }

        private boolean hasBaInfo() {
            return baInfo != null;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return createHolder(view, adapter);
        }

        public ProductViewHolder createHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new ProductViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bind(adapter, (ProductViewHolder) holder, position, payloads);
        }

        /**
         * With no look yet, only the spinner is shown. Otherwise it fills thumbnail, titles and
         * price, then sets up try and cart controls, which exist only on the customer side (baInfo
         * set). A BA viewing a customer sees no cart controls.
         */
        public void bind(eu.davidea.flexibleadapter.FlexibleAdapter adapter, ProductViewHolder holder, int position, List payloads) {
            if (look == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressItem.setVisibility(View.GONE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                Glide.with(holder.itemView).load(look.imageUrl).into(holder.thumb);
                // With a brand, the brand is the title and the product name goes below it; without
                // one, the product name is the title and the description is hidden.
                if (!TextUtils.isEmpty(look.brandName)) {
                    holder.title.setText(look.brandName);
                    holder.description.setText(look.productName);
                    holder.description.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setText(look.productName);
                    holder.description.setVisibility(View.GONE);
                }
                holder.price.setText(look.formattedSellingPrice);
                // The strike-through price is hidden when the original price is not higher than
                // the selling price, or when the original price is 0. For example, original 20 and
                // selling 15 show 15 with 20 struck through, while original 15 and selling 15 show
                // only 15.
                if ((look.originalPrice != null && look.sellingPrice != null && Float.valueOf(look.originalPrice) <= Float.valueOf(look.sellingPrice)) ||
                        (look.originalPrice != null && Float.valueOf(look.originalPrice).equals(Float.valueOf("0")))) {
                    holder.strikethrough.setVisibility(View.GONE);
                } else if (look.sellingPrice != null && Float.valueOf(look.sellingPrice).equals(Float.valueOf("0"))) {
                    // Modify the UI (GONE strikethrough price and set formattedOriginalPrice to price TextView) when sellingPrice = "0"
                    holder.strikethrough.setVisibility(View.GONE);
                    holder.price.setText(look.formattedOriginalPrice);
                } else {
                    holder.strikethrough.setVisibility(View.VISIBLE);
                    holder.strikethrough.setText(look.formattedOriginalPrice);
                }
                holder.progressItem.setVisibility(View.VISIBLE);

                // SKU rows show the cart button and price. Look rows get a generic look title in
                // place of the brand or product name.
                if (TextUtils.isEmpty(look.lookGuid)) {
                    holder.addToCartBtn.setVisibility(View.VISIBLE);
                    holder.priceContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setText(R.string.item_look_title);
                }

                if (hasBaInfo()) {
                    // "Try it" is hidden when there is neither a SKU nor a look id, or when a SKU
                    // has no type, because tryItListener could not build a deep-link path in those
                    // cases.
                    if ((TextUtils.isEmpty(look.skuGuid) &&
                            TextUtils.isEmpty(look.lookGuid)) ||
                            (!TextUtils.isEmpty(look.skuGuid) && TextUtils.isEmpty(look.skuType))) {
                        holder.tryLook.setVisibility(View.GONE);
                    } else {
                        holder.tryLook.setVisibility(View.VISIBLE);
                        holder.tryLook.setOnClickListener(tryItListener);
                    }

                    // A sold-out item, or a look none of whose products can be bought, gets a
                    // disabled "sold out" button with no listener. Otherwise a look uses add-all
                    // and a SKU uses the single add.
                    if (!look.isSoldOut && !hasNoAvailableProducts()) {
                        final boolean isLook = !TextUtils.isEmpty(look.lookGuid);
                        holder.addToCartText.setText(isLook ? R.string.shop_add_all_to_cart : R.string.livecore_shopping_list_add_to_cart);
                        holder.addToCartText.setBackgroundResource(R.drawable.livecore_squircle_btn_light_pink_background_selector);

                        holder.addToCartBtn.setOnClickListener(isLook ? addAllToCartListener : addToCartListener);
                    } else {
                        holder.addToCartText.setText(R.string.ycs_sold_out);
                        holder.addToCartText.setBackgroundResource(R.drawable.background_btn_disable);
                        holder.addToCartBtn.setOnClickListener(null);
                    }
                } else {
                    holder.cartContainer.setVisibility(View.GONE);
                }
            }
        }

        /**
         * True only for looks whose product list has no available product; SKU rows always return
         * false.
         */
        private boolean hasNoAvailableProducts() {
            return !TextUtils.isEmpty(look.lookGuid) && CollectionUtils.isEmpty(availableProducts(look.productRefs));
        }

        /**
         * Keeps only products that are not sold out, are buyable and can be added to the cart.
         * Null input gives an immutable empty list, and any other input gives a new mutable list.
         */
        private List<QueryProductBySkuResponse> availableProducts(Iterable<QueryProductBySkuResponse> products) {
            List<QueryProductBySkuResponse> availableProducts;

            if (products == null) {
                availableProducts = Collections.emptyList();
            } else {
                availableProducts = new ArrayList<>();
                for (QueryProductBySkuResponse product : products) {
                    if (!product.isSoldOut && product.isBuyable && product.isAbleToAddToCart) {
                        availableProducts.add(product);
                    }
                }
            }

            return availableProducts;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_product_item;
        }

        /**
         * Identity equality means list removals and adapter lookups only match this exact
         * instance, so two rows with the same key stay separate.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        /**
         * Holds the row's views. progressItem groups the content views that bind shows or hides as
         * one, in opposition to the progress bar.
         */
        class ProductViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
            private final View itemView0;
            private final ImageView thumb;
            private final View detailContainer;
            private final TextView title;
            private final TextView description;
            private final View priceContainer;
            private final TextView price;
            private final TextView strikethrough;
            private final View cartContainer;
            private final View tryLook;
            private final View addToCartBtn;
            private final TextView addToCartText;
            private final View progressBar;
            private final ViewGroupUtils progressItem;

            ProductViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(view, adapter);
                this.itemView0 = view;
                this.thumb = (ImageView) view.findViewById(R.id.shopping_thumb);
                this.detailContainer = view.findViewById(R.id.detail_container);
                this.title = (TextView) view.findViewById(R.id.shopping_title);
                this.description = (TextView) view.findViewById(R.id.shopping_description);
                this.priceContainer = view.findViewById(R.id.shopping_price_container);
                this.price = (TextView) view.findViewById(R.id.shopping_price);
                this.strikethrough = (TextView) view.findViewById(R.id.shopping_price_strikethrough);
                this.cartContainer = view.findViewById(R.id.shopping_cart_container);
                this.tryLook = view.findViewById(R.id.shopping_try_look);
                this.addToCartBtn = view.findViewById(R.id.add_to_cart_btn);
                this.addToCartText = (TextView) view.findViewById(R.id.add_to_cart_text);
                this.progressBar = view.findViewById(R.id.shopping_progress_bar);

                this.progressItem = ViewGroupUtils.of(this.thumb, this.priceContainer, this.detailContainer, this.cartContainer);
            }

            @Override
            public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
                // Rows slide in from the left as they scroll into view, in both scroll directions.
                eu.davidea.flexibleadapter.helpers.AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.1F);
            }
        }
    }

    /**
     * Holds the header card's views. The call button and its label are grouped so they are hidden
     * or enabled together.
     */
    private static class BaInfoViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        final PfImageView avatar;
        final TextView nameText;
        final TextView infoText;
        final TextView onlineStatus;
        final View messageButton;
        final View callingButton;
        final View callingButtonText;
        ViewGroupUtils callingViews;

        BaInfoViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            avatar = (PfImageView) view.findViewById(R.id.ba_avatar);
            nameText = (TextView) view.findViewById(R.id.ba_name_text);
            infoText = (TextView) view.findViewById(R.id.ba_info_text);
            onlineStatus = (TextView) view.findViewById(R.id.ba_online_status);
            messageButton = view.findViewById(R.id.ba_message_button);
            callingButton = view.findViewById(R.id.ba_calling_button);
            callingButtonText = view.findViewById(R.id.ba_calling_button_text);
            // Add calling views to array for show/hide together
            callingViews = ViewGroupUtils.of(callingButton,callingButtonText);
        }
    }

    /**
     * The header card for the other person. Its fields are mutable so refreshTargetInfo and
     * loadCustomerInfo can update the card in place and redraw only position 0.
     */
    private class BaInfoItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem {
        private final long userId;
        private String avatarUrl;
        private String displayName;
        private boolean online;
        private boolean showStatus;

        BaInfoItem(long userId, boolean showStatus, String avatarUrl, String displayName, boolean online) {
            this.userId = userId;
            this.avatarUrl = avatarUrl;
            this.displayName = displayName;
            this.online = online;
            this.showStatus = showStatus;
        }

        public BaInfoViewHolder createHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new BaInfoViewHolder(view, adapter);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return createHolder(view, adapter);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.history_ba_info_item;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            bind(adapter, (BaInfoViewHolder) holder, position, payloads);
        }

        public void bind(eu.davidea.flexibleadapter.FlexibleAdapter adapter, BaInfoViewHolder holder, int position, List payloads) {
            // Binding is skipped while the fragment is not visible, so a card bound then keeps its
            // previous contents until it is redrawn.
            if(!CallingHistoryFragment.this.isVisible()) {
                return;
            }

            // Without an avatar URL, the default mugshot is used, which also covers the empty
            // string set for customers.
            if (!TextUtils.isEmpty(avatarUrl)) {
                holder.avatar.setImageURI(Uri.parse(avatarUrl));
            } else {
                holder.avatar.setImageResource(R.drawable.bc_avatar_mugshot);
            }
            holder.avatar.setOnClickListener(this::onProfileClicked);

            holder.nameText.setText(!TextUtils.isEmpty(displayName) ? displayName : "");
            holder.onlineStatus.setVisibility(showStatus ? View.VISIBLE : View.GONE);
            // With status shown (a customer viewing a BA), the card shows online or offline in
            // matching colors and a call button enabled only when the BA is online. Without status
            // (a BA viewing a customer), the card shows a line naming the customer and hides the
            // call controls.
            if (showStatus) {
                holder.infoText.setText(R.string.history_have_a_look);
                holder.onlineStatus.setText(online ? R.string.bc_online : R.string.bc_offline);
                holder.onlineStatus.setTextColor(AppContext.getContext().getResources()
                        .getColor(online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background));

                Drawable mDrawable = ResourcesCompat.getDrawable(AppContext.getContext().getResources(), R.drawable.dot_online_status, null);
                if (mDrawable != null) {
                    mDrawable.setColorFilter(AppContext.getContext().getResources().getColor(online ? R.color.receive_call_btn_background : R.color.call_btn_disable_background),
                            PorterDuff.Mode.SRC_ATOP);
                }
                holder.onlineStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(mDrawable, null, null, null);
                holder.callingButton.setOnClickListener(this::onCallClicked);
                holder.callingViews.setVisibility(View.VISIBLE);
                holder.callingViews.setEnabled(online);
            } else {
                holder.infoText.setText(String.format(AppContext.getContext().getString(R.string.history_have_a_look_for_ba), displayName));
                holder.callingViews.setVisibility(View.GONE);
            }
            holder.messageButton.setOnClickListener(this::onMessageClicked);
        }

        /**
         * Opens the user's profile and logs it. A userId of -1 shows "user does not exist"
         * instead, and guest mode ignores the tap.
         */
        private void onProfileClicked(View view) {
            if (isGuestCallPending()) {
                return;
            }

            if (userId != -1) {
                Intents.openUserProfile(getActivity(), userId, MeTabItem.MeListMode.Unknown);
                logHistoryEvent(YMKOneToOneHistory.Operation.BA_PROFILE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        /**
         * An offline BA, or a card with no id, gets the not-online dialog. Otherwise it queries
         * the call fee and starts the call with a return intent back to this history page. The
         * CALL event is logged whichever branch runs, before the fee query returns.
         */
        private void onCallClicked(View view) {
            if (isGuestCallPending()) {
                return;
            }

            if (!online || userId == -1) {
                showNotOnlineDialog(baInfo.getUser().getDisplayName());
            } else {
                AsyncHelper.addCallback(CallFeeUtility.queryFee(baInfo, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name),
                        new ResultCallback2<UrlParams>() {
                    @Override
                    public void onSuccess(UrlParams urlParams) {
                        PermissionChecker checker = PermissionChecker.forActivity(getActivity());
                        if (!checker.pass()) {
                            return;
                        }

                        final String FEE = "FeePerMin";
                        Intent intent = new Intent(AppContext.getContext(), CallingHistoryActivity.class);
                        // CLEAR_TOP makes the return intent reuse the history activity on the back
                        // stack rather than stack a second copy after the call.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            // The arguments are re-encoded in the same URL-encoded JSON form that
                            // onActivityCreated decodes, so the history page reopens on the same
                            // person.
                            if (customerInfo != null) {
                                ActivityLauncher.putExtra(intent, "CustomerInfo", URLEncoder.encode(new Gson().toJson(customerInfo), "UTF-8"));
                            }

                            if (baInfo != null) {
                                ActivityLauncher.putExtra(intent, "BAInfo", URLEncoder.encode(new Gson().toJson(baInfo), "UTF-8"));
                            }
                        } catch (UnsupportedEncodingException e){
                            Log.info(TAG, "", e);
                        }

                        // Pass BACK_TARGET_CLASS through history page
                        if (ActivityUtils.isAlive(getActivity()) && ActivityLauncher.hasBackTargetClass(getActivity())) {
                            // Pass target activity class
                            String targetClassKey = AppContext.getContext().getResources().getString(R.string.BACK_TARGET_CLASS);
                            intent.putExtra(targetClassKey, getActivity().getIntent()
                                    .getSerializableExtra(AppContext.getContext().getResources().getString(R.string.BACK_TARGET_CLASS)));
                        }

                        final String feePerMin = urlParams.get(FEE);
                        // A known store id lets the call start at once; -1 means the store is
                        // unknown, so it is looked up from the user's called-BA list.
                        if (baInfo.getStore().getId() != -1) {
                            String customerId = String.valueOf(baInfo.getStore().getId());

                            ActivityLauncher.startCall(getActivity(), String.valueOf(baInfo.getUser().getId()), baInfo.getUser().getDisplayName(),
                                    customerId, baInfo.getUser().getAvatarUrl(), String.valueOf(online), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                        } else {
                            // Without a signed-in user id the BA cannot be looked up, so the call
                            // is dropped without a message.
                            if (AccountManager.getUserId() == null) {
                                return;
                            }

                            // The first BA in the returned list supplies the id, name, store and
                            // avatar for the call. Errors, including an empty list, are only
                            // logged.
                            disposables.add(DoNetworkUser.listCalledBA(
                                    AccountManager.getUserId(),
                                    1,
                                    null,
                                    false).toSingle()
                                    .map(result -> listBaInfo(result))
                                    .subscribe(new Consumer<DoNetworkUser.BAInfo>() {
                                            @Override
                                            public void accept(DoNetworkUser.BAInfo baInfo) throws Exception {
                                                onBaInfoLoaded(baInfo);
                                            }

                                            public void onBaInfoLoaded(DoNetworkUser.BAInfo baInfo) throws Exception {
                                                ActivityLauncher.startCall(getActivity(), String.valueOf(baInfo.getUser().getId()), baInfo.getUser().getDisplayName(),
                                                        String.valueOf(baInfo.getStore().getId()), baInfo.getUser().getAvatarUrl(), String.valueOf(online), feePerMin, YMKOneToOneCallingEvent.PreviousPage.HISTORY.name, intent);
                                            }
                                        }, (Consumer<Throwable>) throwable -> Log.error(TAG, "Something wrong when listCalledBA at meeting finish", throwable)
                                    ));
                        }
                    }

                    // A null or empty result throws, which routes the chain to its error consumer
                    // instead of starting a call with no BA.
                    private DoNetworkUser.BAInfo listBaInfo(DoNetworkUser.Result result) throws Exception {
                        if (result == null || CollectionUtils.isEmpty((Collection) result.getData())) {
                            throw new IllegalArgumentException("The listCalledBA result is null or empty");
                        }

                        return (DoNetworkUser.BAInfo) ((List) result.getData()).get(0);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        showNotOnlineDialog(baInfo.getUser().getDisplayName());
                    }
                });
            }
            logHistoryEvent(YMKOneToOneHistory.Operation.CALL, null);
        }

        /**
         * Opens a chat with this user and logs it. A userId of -1 shows "user does not exist"
         * instead, and guest mode ignores the tap.
         */
        private void onMessageClicked(View view) {
            if (isGuestCallPending()) {
                return;
            }

            if (userId != -1) {
                Intent intent = new Intent(getActivity(), ChatDialogActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                logHistoryEvent(YMKOneToOneHistory.Operation.MESSAGE, null);
            } else {
                showErrorDialog(R.string.bc_user_user_does_not_exist, false);
            }
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }
    }

    /**
     * On the customer side the event is sent at once with BA, store and viewer ids. On the BA side
     * it first checks, asynchronously, that the signed-in user is a BA, and sends the event only
     * then, with the store from that check. With neither BA info nor a signed-in user nothing is
     * sent, and any exception is logged and swallowed.
     */
    private void logHistoryEvent(YMKOneToOneHistory.Operation operation, final String productKey) {
        try {
            if (baInfo != null){
                new YMKOneToOneHistory.Builder()
                        .with(builder -> this.fillEventParams(productKey, builder))
                        .send(operation);
            } else if (AccountManager.getUserInfo() != null){
                AsyncHelper.addCallback(VideoConsultationUtility.isBA(AccountManager.getUserInfo().id, true),
                        new ResultCallback2<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                            @Override
                            public void onSuccess(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> data) {
                                if (data.getResult() != null) {
                                    new YMKOneToOneHistory.Builder()
                                            .with(builder -> this.fillBuilder(data, productKey, builder))
                                            .send(operation);
                                }
                            }

                            // Fills the event from the BA's point of view: the signed-in user is
                            // the BA, the customer is customerInfo's user, and isBA is true.
                            private void fillBuilder(DoNetworkBA.Result data, String productKey, YMKOneToOneHistory.Builder yo) throws Exception {
                                yo.baId = String.valueOf(AccountManager.getUserInfo().id);
                                yo.storeId = String.valueOf(((DoNetworkBA.IsBAResult) data.getResult()).getStore().getId());
                                yo.customerId = String.valueOf(customerInfo.getUserId());
                                yo.backActivity = backActivity;
                                yo.isBA = true;

                                if (!TextUtils.isEmpty(productKey)) {
                                    yo.productKey = productKey;
                                }
                            }
                });
            }
        } catch (Throwable tr) {
            Log.info(TAG, "", tr);
        }
    }

    /**
     * Fills the event from the customer's point of view. The customer id is set only when someone
     * is signed in, and productKey only when one is given.
     */
    private void fillEventParams(String productKey, YMKOneToOneHistory.Builder yo) throws Exception {
        yo.baId = String.valueOf(baInfo.getUser().getId());
        yo.storeId = String.valueOf(baInfo.getStore().getId());
        if (AccountManager.getUserInfo() != null){
            yo.customerId = String.valueOf(AccountManager.getUserInfo().id);
        }
        yo.backActivity = backActivity;
        yo.isBA = false;

        if (!TextUtils.isEmpty(productKey)) {
            yo.productKey = productKey;
        }
    }
}
