/*
 * Shows a dialog that breaks a makeup look into its features and products, with an optional
 * before/after comparison, a tutorial button, a title that user-made looks can rename, and bottom
 * buttons for sharing, buying everything, the camera or home. A Builder gathers the look state and
 * display flags, and the private constructor copies them. onCreate finds the fixed views and calls
 * setupViews, which binds the tutorial, title, list and buttons and leaves bitmap rendering until
 * the dialog is shown. Bitmaps are rendered on a pool thread, bound on success and recycled in
 * onStop. Feature rows apply the look; product rows open the item's shop or info page.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.dialogs;

import com.pf.common.utility.BitmapUtils;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.google.common.base.Preconditions;
import com.pf.common.utility.LifecycleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKDetailPageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.LookInfoResponse.LookInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.editview.savemylook.DetailAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BusySession;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuActionHandler;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.MakeupImageUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.SoftInputUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.CameraActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LauncherActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.LookSharingActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.WebViewerExActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.LooksImageAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.touchview.TouchImageView;

import widget.dialogs.AlertDialog;
import widget.dialogs.BaseDialog;

/**
 * Dialog driven by one DataEditCenter snapshot. The display flags are fixed at construction, while
 * the views, adapter, bitmaps and the purchase-all flag are filled in during onCreate and the show
 * callback.
 */
public final class DetailDialog extends BaseDialog {
    /**
     * Required look state. onCreate dismisses at once when it is null, because every later setup
     * step reads its look guid or features.
     */
    private final DataEditCenter makeupState;

    private final boolean tutorialEnabled;
    /**
     * Written only in the tutorial-map callback: true when tutorials are enabled and the map holds
     * the look guid in lowercase.
     */
    private boolean hasTutorial;
    private final boolean showUserMadeLook;
    private final boolean showCameraButton;
    private final boolean showHomeButton;
    private final boolean showPurchaseLinks;
    private final boolean openCameraOnApply;
    private final boolean showBeforeAfter;
    private final boolean showPrices;

    private View rootView;
    private View backButton;
    /**
     * Computed in setupBottomButtons before the look-type observer is registered, so
     * updateShareVisibility always reads the settled value whenever that observer fires.
     */
    private boolean purchaseAllVisible;
    /**
     * Filled by the pool-thread task in loadBitmaps, bound by bindImages, then recycled and nulled
     * in onStop.
     */
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    private TouchImageView beforeImage;
    private TouchImageView afterImage;
    /**
     * Created in setupLookDetails. Both trigger listeners map a row's adapter position back to its
     * DetailItem through it.
     */
    private DetailAdapter adapter;

    /**
     * Returns true as soon as the first of the nineteen feature getters passes
     * DataEditCenter.isPresent, and false when mc is null or none of them is present. For example,
     * a state holding only a nail polish returns true only after all eighteen earlier checks fail.
     */
    public static boolean hasLookContent(DataEditCenter mc) {
        if (mc == null) {
            return false;
        }

        return
            DataEditCenter.isPresent(mc.getLipstickItem()) ||
            DataEditCenter.isPresent(mc.getEyeShadow()) ||
            DataEditCenter.isPresent(mc.getColorItem()) ||
            DataEditCenter.isPresent(mc.getEyeLashes()) ||
            DataEditCenter.isPresent(mc.getContourItem()) ||
            DataEditCenter.isPresent(mc.getHighlightItem()) ||
            DataEditCenter.isPresent(mc.getMascara()) ||
            DataEditCenter.isPresent(mc.getHairDyeData()) ||
            DataEditCenter.isPresent(mc.getBlush()) ||
            DataEditCenter.isPresent(mc.getCurrentItem()) ||
            DataEditCenter.isPresent(mc.getWig()) ||
            DataEditCenter.isPresent(mc.getWigWarp()) ||
            DataEditCenter.isPresent(mc.getFaceLift()) ||
            DataEditCenter.isPresent(mc.getSlim()) ||
            DataEditCenter.isPresent(mc.getNoseSlim()) ||
            DataEditCenter.isPresent(mc.getEyeEnlarge()) ||
            DataEditCenter.isPresent(mc.getTooth()) ||
            DataEditCenter.isPresent(mc.getNailPolish()) ||
            DataEditCenter.isPresent(mc.getEyebrow());
    }

    /**
     * Applies hasLookContent to the snapshot from BeautifierHolder, so a null snapshot gives
     * false.
     */
    public static boolean hasCurrentLook() {
        return hasLookContent(BeautifierHolder.currentEditSnapshot());
    }

    /**
     * Gives the same result as hasCurrentLook, holding the snapshot in a local variable first.
     */
    public static boolean hasCurrentLookData() {
        final DataEditCenter mc = BeautifierHolder.currentEditSnapshot();
        return hasLookContent(mc);
    }

    /**
     * Registers the dismiss listener here so that it already applies to the early dismiss in
     * onCreate. The callback may be null, and itemClickListener checks for that.
     */
    private DetailDialog(Builder builder) {
        super(builder.activity, R.layout.detail_dialog);

        setOnDismissListener(builder.onDismissListener);
        callback = builder.callback;
        makeupState = builder.makeupState;
        tutorialEnabled = builder.tutorialEnabled;
        showUserMadeLook = builder.showUserMadeLook;
        showCameraButton = builder.showCameraButton;
        showHomeButton = builder.showHomeButton;
        showPurchaseLinks = builder.showPurchaseLinks;
        openCameraOnApply = builder.openCameraOnApply;
        showBeforeAfter = builder.showBeforeAfter;
        showPrices = builder.showPrices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the missing state and closes the dialog before any view lookup. The overridden
        // dismiss still sends a BACK event on this path.
        if (makeupState == null) {
            Log.error("DetailDialog", new NullPointerException("mMakeupState == null"));
            dismiss();
            return;
        }

        rootView = getContentView();
        backButton = rootView.findViewById(R.id.details_back_button);
        beforeImage = rootView.findViewById(R.id.details_before_image);
        afterImage = rootView.findViewById(R.id.details_after_image);
        // The hardware back key reaches the same handler through keyListener, which performs a
        // click on this button.
        backButton.setOnClickListener(backClickListener);
        setOnKeyListener(keyListener);
        // ADJUST_NOTHING keeps the window from resizing when the soft keyboard opens, for example
        // for the title rename. checkNotNull throws if the dialog has no window.
        Preconditions.checkNotNull(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setupViews();
        logShowEvent();
    }

    private static void logShowEvent() {
        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.SHOW).send();
    }

    /**
     * Every dismissal sends a BACK event after the dialog closes, including item taps, the
     * null-state path and the back button.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.BACK).send();
    }

    /**
     * Detaches the bitmaps from their views before recycling them, so neither view is left drawing
     * a recycled bitmap. Nulling the fields stops a second onStop from recycling them again.
     */
    @Override
    protected void onStop() {
        if (beforeImage != null) {
            beforeImage.setImageBitmap(null);
        }
        if (afterImage != null) {
            afterImage.setImageBitmap(null);
        }

        if (beforeBitmap != null) {
            beforeBitmap.recycle();
            beforeBitmap = null;
        }
        if (afterBitmap != null) {
            afterBitmap.recycle();
            afterBitmap = null;
        }

        super.onStop();
    }

    /**
     * Tutorial, title, list and bottom buttons are bound now. Rendering the before/after pair
     * waits for onShow, so the busy indicator and the pixel work start only once the dialog is on
     * screen.
     */
    private void setupViews() {
        bindTutorialButton();
        bindTitle();
        setupLookDetails();
        setupBottomButtons();
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (showBeforeAfter) {
                    loadBitmaps();
                } else {
                    hideBeforeAfter();
                }
            }
        });
    }

    /**
     * Looks unknown to PanelDataCenter keep the layout's default title. The query result is
     * observed on the main thread because the consumer writes to views.
     */
    private void bindTitle() {
        if (!PanelDataCenter.hasKey(makeupState.getLookGuid())) {
            return;
        }

        final View titleContainer = rootView.findViewById(R.id.details_title_container);
        final TextView title = rootView.findViewById(R.id.details_title);
        final View titleEditPen = rootView.findViewById(R.id.details_title_edit_pen);
        final View titleBaseline = rootView.findViewById(R.id.details_title_edit_baseline);

        final DetailDialog d = this;
        PanelDataCenter.queryLook(makeupState.getLookGuid())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<YMKPrimitiveData.Look>() {
                @Override
                public void accept(YMKPrimitiveData.Look titleData) throws Exception {
                    d.observeTitle(title, titleEditPen, titleBaseline, titleContainer, titleData);
                }
            });
    }

    /**
     * The title text is set only when the state has a look type. Otherwise the method returns
     * before observing the look type, so such looks never become renameable.
     */
    private void observeTitle(TextView title, View titleEditPen, View titleBaseline, View titleContainer, YMKPrimitiveData.Look titleData) throws Exception {
        if (makeupState.hasLookType()) {
            title.setText(PanelDataCenter.getTitleText(titleData));
        } else {
            return;
        }

        final DetailDialog d = this;
        PanelDataCenter.observeLookType(makeupState.getLookGuid(), new Consumer<PanelDataCenter.LookType>() {
            @Override
            public void accept(PanelDataCenter.LookType lookType) throws Exception {
                d.bindLookSelection(titleEditPen, titleBaseline, titleData, title, titleContainer, lookType);
            }
        });
    }

    /**
     * Only user-made looks get the edit pen, the baseline and a clickable title container. Other
     * look types leave those views as the layout defines them.
     */
    private void bindLookSelection(View titleEditPen, View titleBaseline, final YMKPrimitiveData.Look titleData, final TextView title, View titleContainer, PanelDataCenter.LookType lookType) throws Exception {
        if (isUserMade(lookType)) {
            titleEditPen.setVisibility(View.VISIBLE);
            titleBaseline.setVisibility(View.VISIBLE);

            // After the inherited save, the new name is shown at once. In the edit activity the
            // look is selected again by guid so that it reflects the change.
            SoftInputUtils.InputCallback input = new LooksImageAdapter.SaveLookCallback(titleData) {
                @Override
                public void saveLookName(String value) {
                    super.saveLookName(value);
                    title.setText(value);
                    if (getActivity() instanceof EditViewActivity) {
                        ((EditViewActivity)getActivity()).selectLook(makeupState.getLookGuid());
                    }
                }
            };
            // The host activity must implement LifecycleUtils.ActivityClickWrapper, or this cast
            // throws. The click goes through the activity's busy-controller wrapper.
            titleContainer.setOnClickListener(
                    ((LifecycleUtils.ActivityClickWrapper)getActivity())
                            .busyController().wrap(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoftInputUtils.show(getActivity(), PanelDataCenter.getTitleText(titleData), input);
                        }
                    })
            );
        }
    }


    /**
     * Renders the current image's before and after states off the main thread, with a busy session
     * open, then binds both images or dismisses the dialog.
     */
    private void loadBitmaps() {
        final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The image id from StatusManager selects the session. Its before state gives the
                // first bitmap and its session state the second.
                SessionController sc = StatusManager.getInstance()
                        .getImageState(StatusManager.getInstance().getImageId());

                beforeBitmap = toBitmap(sc.getBeforeState().getViewEngineState());
                afterBitmap = toBitmap(sc.getSessionState().getViewEngineState());
                return null;
            }

            // Allocates an ARGB_8888 bitmap the size of the buffer, copies the pixels in, and
            // keeps the bitmap returned by Stylist.stylize while recycling the copy. At four bytes
            // per pixel, a 1080×1440 buffer needs 1080*1440*4 = 6,220,800 bytes for the
            // intermediate copy alone.
            Bitmap toBitmap(ViewBuffer buffer) {
                Bitmap dst = BitmapUtils.createBitmap((int)buffer.getWidth(), (int)buffer.getHeight(), Bitmap.Config.ARGB_8888);
                buffer.copyTo(dst);

                Bitmap temp = Stylist.stylize(dst, true);
                dst.recycle();

                return temp;
            }
        });

        // The host must be a BaseFragmentActivity, or this cast throws. The busy session stays
        // open until onComplete closes it.
        BaseFragmentActivity activity = (BaseFragmentActivity)getActivity();
        final BusySession busySession = activity.showBusy(0L, 0);
        final ResultCallback2<Void> resultCallback = new ResultCallback2<Void>() {
            @Override
            public void onSuccess(Void value) {
                // The comparison is bound only when both bitmaps exist. If either is null, the
                // dialog closes instead of showing a single side.
                if (beforeBitmap != null && afterBitmap != null) {
                    bindImages();
                } else {
                    dismiss();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.error("DetailDialog", "initImage()", t);
                dismiss();
            }

            @Override
            public void onComplete() {
                busySession.close();
            }
        };

        // The callback is wrapped by PermissionChecker for this activity, so result delivery
        // depends on that guard; onComplete releases the busy session opened above on either
        // outcome.
        AsyncHelper.addCallback(task, PermissionChecker.guard(PermissionChecker.forActivity(getActivity()), resultCallback));
        // The callback is attached before the task is submitted, so even a task that finishes at
        // once still delivers its result.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * Hides both the comparison area and the event barrier when the comparison is turned off.
     */
    private void hideBeforeAfter() {
        rootView.findViewById(R.id.before_after_image).setVisibility(View.GONE);
        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
    }

    /**
     * Skips looks without a guid. Otherwise the how-to button keeps its layout visibility until
     * the tutorial map arrives, and the map is keyed by lowercase guid, so "AbC" is looked up as
     * "abc".
     */
    private void bindTutorialButton() {
        if (TextUtils.isEmpty(makeupState.getLookGuid())) {
            return;
        }

        final View howToButton = rootView.findViewById(R.id.details_how_to_btn);
        AsyncHelper.addCallback(MakeupImageUtils.fetchMakeupItemMap(), new ResultCallback2<Map<String, LookInfo>>() {
            @Override
            public void onSuccess(Map<String, LookInfo> map) {
                hasTutorial = tutorialEnabled && map.containsKey(makeupState.getLookGuid().toLowerCase());
                howToButton.setVisibility(hasTutorial ? View.VISIBLE : View.GONE);
                howToButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.TUTORIAL).send();

                        // The entry is looked up again on each click, and a missing entry only
                        // logs the tutorial event.
                        LookInfo lookInfo = map.get(makeupState.getLookGuid().toLowerCase());
                        if (lookInfo != null) {
                            ActivityLauncher.launchTutorial(getActivity(), lookInfo.tutorialUrl);
                        }
                    }
                });
            }
        });
    }

    /**
     * Handles taps on feature rows and consumes every trigger. The back button's clickable flag
     * acts as a one-shot guard: the first accepted tap clears it, so later taps return before
     * doing anything.
     */
    private final ItemEventAdapter.OnTriggerListener itemClickListener = new ItemEventAdapter.OnTriggerListener() {
        @Override
        public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            if (!isBackClickable() || isFaceArtBlocked(holder)) {
                return true;
            }

            DetailAdapter.DetailFeature feature = adapter.getItem(holder.getAdapterPosition()).feature;

            if (callback != null) {
                callback.onBeautyModeSelected(feature.getBeautyMode());
            }

            // The guard is cleared right after the dismiss, so a repeated tap on the closing
            // dialog cannot apply the look twice.
            dismiss();
            setBackClickable(false);

            // The camera is started with the tapped item's SKU type and guid and with
            // KEEP_CURRENT_SETTING set to true.
            if (openCameraOnApply) {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("SkuType", feature.getSkuMetadata().getType());
                intent.putExtra("SkuGuid", feature.getSkuMetadata().getGuid());
                intent.putExtra("KEEP_CURRENT_SETTING", true);
                getActivity().startActivity(intent);
            } else if (getActivity() instanceof EditViewActivity) {
                EditViewActivity activity = (EditViewActivity)getActivity();
                activity.busyController().showBusyFor(1L, TimeUnit.SECONDS, (View) null);
                activity.setBusy(false);
                activity.applyLook(feature.getBeautyMode().getMakeupMode(), feature.getBeautyMode(), feature.getSubType());
            }
            return true;
        }

        // In camera-on-apply mode, face-art rows are ignored, though the tap is still consumed.
        private boolean isFaceArtBlocked(ItemEventAdapter.BaseViewHolder holder) {
            DetailAdapter.DetailFeature feature = adapter.getItem(holder.getAdapterPosition()).feature;
            return (openCameraOnApply && feature.getBeautyMode() == BeautyMode.FACE_ART);
        }
    };

    /**
     * The SHARE_LOOK event is sent even when offline. Without a network only an OK alert is shown;
     * otherwise the sharing activity gets the host intent's extras plus the look guid.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.SHARE_LOOK).send();

            if (!YMKNetworkAPI.isNetworkAvailable()) {
                new AlertDialog.Builder(getActivity())
                        .withoutTitle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .show();
            } else {
                Intent intent = new Intent(getActivity(), LookSharingActivity.class);
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("Guid", makeupState.getLookGuid());
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Opens the in-app web viewer on the store URL that MakeupStoreShoppingHelper builds from the
     * look guid.
     */
    private final View.OnClickListener purchaseAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE_ALL).send();

            Intent intent = new Intent(getActivity(), WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", MakeupStoreShoppingHelper.buildPurchaseUrl(makeupState.getLookGuid()));
            getActivity().startActivity(intent);
        }
    };

    /**
     * The dialog closes first. The image-state reset applies only to an EditViewActivity host in
     * LOOKS mode.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            // In looks mode, reset the edit view's image state
            if(StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS && getActivity() instanceof EditViewActivity) {
                ((EditViewActivity)getActivity()).applyImageState((ImageStateInfo) null);
            }
        }
    };


    /**
     * Starts the home screen through ActivityLauncher, then finishes the host activity.
     */
    private final View.OnClickListener makeupCamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityLauncher.launchHome((Context) getActivity());
            getActivity().finish();
        }
    };

    /**
     * CLEAR_TOP removes the activities above an existing LauncherActivity in the task instead of
     * stacking a new one, and the host then finishes.
     */
    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            activity.startActivity(new Intent(activity, LauncherActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        }
    };

    /**
     * While the back button is disabled, every key is consumed. This checks the enabled flag,
     * which is separate from the clickable flag set by setBackClickable. A back release clicks the
     * button; back presses and other keys pass through.
     */
    private final OnKeyListener keyListener = new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (!backButton.isEnabled()) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Handles product rows. The purchase button outranks more-info when choosing the event. When
     * neither is visible, nothing is logged and the trigger is left unconsumed.
     */
    private final ItemEventAdapter.OnTriggerListener detailActionListener = new ItemEventAdapter.OnTriggerListener() {
        @Override
        public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
            final YMKDetailPageEvent.Builder builder;
            if (isViewVisible(holder, R.id.details_purchase)) {
                builder = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE);
            } else if (isViewVisible(holder, R.id.details_more_info)) {
                builder = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.MORE_INFO);
            } else {
                return false;
            }

            final DetailAdapter.DetailItem detailItem = adapter.getItem(holder.getAdapterPosition());
            final SkuUnit2.SkuItem sku = detailItem.feature.getSkuItem();
            // The event carries the SKU guid and is sent before any page opens.
            builder.setSkuGuid(sku.getGuid()).send();

            SkuAction skuAction = new SkuActionHandler();
            // Only the first action the SKU supports runs, in the order product page, cart, more
            // info, free sample. A SKU with none of them is only logged.
            if (sku.hasProductPage()) {
                skuAction.openProductPage(getActivity(), sku);
            } else if (sku.hasCart()) {
                skuAction.openCart(getActivity(), sku);
            } else if (sku.hasMoreInfo()){
                skuAction.openMoreInfo(getActivity(), sku);
            } else if (sku.hasFreeSample()){
                skuAction.openFreeSample(getActivity(), sku);
            }

            return true;
        }

        // A missing view counts as not visible.
        boolean isViewVisible(ItemEventAdapter.BaseViewHolder holder, int viewId) {
            final View view = holder.itemView.findViewById(viewId);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * Optional listener told of the chosen beauty mode before the dialog closes.
     */
    private final BeautyModeCallback callback;
    /**
     * Product rows and each feature view type in FEATURE_ORDER are wired by the ordinal of their
     * view type. showPurchaseLinks decides whether the adapter's items are enabled.
     */
    private void setupLookDetails() {
        final RecyclerView lookDetails = rootView.findViewById(R.id.look_details);
        adapter = new DetailAdapter(getActivity(), makeupState, showPrices);
        adapter.setItemsEnabled(showPurchaseLinks);
        lookDetails.setAdapter(adapter);
        adapter.setOnTriggerListener(DetailAdapter.ViewType.PRODUCT.ordinal(), detailActionListener);

        for (DetailAdapter.ViewType type : DetailAdapter.FEATURE_ORDER) {
            adapter.setOnTriggerListener(type.ordinal(), itemClickListener);
        }
    }

    private void setupBottomButtons() {
        final View container = rootView.findViewById(R.id.details_bottom_button);
        final View shareButton = rootView.findViewById(R.id.details_share_btn);
        final View purchaseAllButton = rootView.findViewById(R.id.details_purchase_all_btn);
        final View makeupCamButton = rootView.findViewById(R.id.details_makeup_cam_btn);
        final View homeButton = rootView.findViewById(R.id.details_home_btn);

        // For example, with no camera or home button and a typed look that has a store link,
        // purchase-all shows. Turning on either button hides it.
        purchaseAllVisible = !showCameraButton && !showHomeButton && makeupState.hasLookType() && MakeupStoreShoppingHelper.hasStoreLink(makeupState.getLookGuid());

        PanelDataCenter.observeLookType(makeupState.getLookGuid(), new Consumer<PanelDataCenter.LookType>() {
            @Override
            public void accept(PanelDataCenter.LookType lookType) throws Exception {
                updateShareVisibility(container, shareButton, lookType);
            }
        });

        purchaseAllButton.setVisibility(purchaseAllVisible ? View.VISIBLE : View.GONE);
        purchaseAllButton.setOnClickListener(purchaseAllClickListener);

        makeupCamButton.setVisibility(showCameraButton ? View.VISIBLE : View.GONE);
        makeupCamButton.setOnClickListener(makeupCamClickListener);

        homeButton.setVisibility(showHomeButton ? View.VISIBLE : View.GONE);
        homeButton.setOnClickListener(homeClickListener);
    }

    /**
     * Share appears only for user-made looks when showUserMadeLook is set. The container is hidden
     * only when none of its four buttons would show, so a user-made look with sharing on keeps it
     * visible even without purchase-all.
     */
    private void updateShareVisibility(View container, View shareButton, PanelDataCenter.LookType type) throws Exception {
        final boolean hasShare = showUserMadeLook && isUserMade(type);

        container.setVisibility(!purchaseAllVisible && !hasShare && !showCameraButton && !showHomeButton ?
                View.GONE : View.VISIBLE);
        shareButton.setVisibility(hasShare ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(shareClickListener);
    }

    private boolean isUserMade(PanelDataCenter.LookType type) {
        return (type == PanelDataCenter.LookType.USERMADE);
    }

    /**
     * Toggles the clickable flag that itemClickListener uses as its one-shot guard.
     */
    private void setBackClickable(boolean enabled) {
        backButton.setClickable(enabled);
    }

    private boolean isBackClickable() {
        return backButton.isClickable();
    }

    /**
     * Receives the beauty mode of the feature row the user taps.
     */
    @FunctionalInterface
    public interface BeautyModeCallback {
        void onBeautyModeSelected(BeautyMode mode);
    }

    /**
     * Each image mirrors its touch events to the other while it is zoomed, so both sides pan and
     * zoom together. Both listeners consume every event. The barrier is removed before the bitmaps
     * are shown.
     */
    private void bindImages() {
        beforeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (beforeImage.isZoomed()) {
                    afterImage.dispatchTouch(ev, false);
                }
                return true;
            }
        });

        afterImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (afterImage.isZoomed()) {
                    beforeImage.dispatchTouch(ev, false);
                }
                return true;
            }
        });

        rootView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImage.setImageBitmap(beforeBitmap);
        afterImage.setImageBitmap(afterBitmap);
    }

    /**
     * Every flag defaults to false except showBeforeAfter. The activity and the state are fixed by
     * the constructor; a null state is accepted here, but the dialog then closes itself in
     * onCreate.
     */
    public static final class Builder {
        private final Activity activity;
        private final DataEditCenter makeupState;
        private OnDismissListener onDismissListener;
        private BeautyModeCallback callback;

        private boolean tutorialEnabled;
        private boolean showUserMadeLook;
        private boolean showCameraButton;
        private boolean showHomeButton;
        private boolean showPurchaseLinks;
        private boolean openCameraOnApply;
        private boolean showBeforeAfter = true;
        private boolean showPrices;

        public Builder(Activity activity, DataEditCenter makeupState) {
            this.activity = activity;
            this.makeupState = makeupState;
        }

        /**
         * The stored listener is passed to setOnDismissListener in the dialog's constructor.
         */
        public Builder setOnDismissListener2(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Builder setCallback(BeautyModeCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setTutorialEnabled(boolean tutorialEnabled) {
            this.tutorialEnabled = tutorialEnabled;
            return this;
        }

        public Builder setShowUserMadeLook(boolean show) {
            this.showUserMadeLook = show;
            return this;
        }

        public Builder setShowCameraButton(boolean show) {
            this.showCameraButton = show;
            return this;
        }

        public Builder setShowHomeButton(boolean show) {
            this.showHomeButton = show;
            return this;
        }

        public Builder setShowPurchaseLinks(boolean show) {
            this.showPurchaseLinks = show;
            return this;
        }

        public Builder setShowBeforeAfter(boolean show) {
            this.showBeforeAfter = show;
            return this;
        }

        public Builder setShowPrices(boolean show) {
            this.showPrices = show;
            return this;
        }

        public Builder setOpenCameraOnApply(boolean open) {
            this.openCameraOnApply = open;
            return this;
        }

        /**
         * Each call creates a new dialog from the current settings. View setup runs in onCreate,
         * when the dialog is first shown.
         */
        public DetailDialog build() {
            return new DetailDialog(this);
        }
    }
}
